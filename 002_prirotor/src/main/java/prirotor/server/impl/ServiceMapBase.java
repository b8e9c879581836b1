/*
 * Keeps a set of ModelListeners and notifies them when refresh is called. Registration rejects
 * null and duplicates under a lock on the list. refresh walks a copy-on-write snapshot, so
 * listeners added or removed during a notification pass do not change that pass.
 */
package prirotor.server.impl;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceMapBase {
    private static final Logger LOG = LogManager.getLogger("prirotor.server.misc.ModelListeners");

    private final CopyOnWriteArrayList<ModelListener> listeners = new CopyOnWriteArrayList<>();

    public final void addListener(ModelListener listener) {
        // contains and add run under one lock, so two concurrent adds of the same listener cannot
        // both succeed.
        synchronized (this.listeners) {
            if (listener == null) {
                return;
            }
            if (this.listeners.contains(listener)) {
                return;
            }
            this.listeners.add(listener);
        }
    }

    public final void removeListener(ModelListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public final boolean hasListener(ModelListener listener) {
        synchronized (this.listeners) {
            return this.listeners.contains(listener);
        }
    }

    /**
     * Notify all listeners that the model has changed.
     */
    public void refresh() {
        final Iterator<ModelListener> iterator = this.getListenersIterator();
        while (iterator.hasNext()) {
            // Each listener's exception is logged and the loop continues, so one failing listener
            // does not stop the rest from being notified.
            try {
                iterator.next().modelChanged();
            } catch (final Exception ex) {
                LOG.error("Exception when trying to notify listener of model change", ex);
            }
        }
    }

    private Iterator<ModelListener> getListenersIterator() {
        synchronized (this.listeners) {
            return this.listeners.iterator();
        }
    }
}
