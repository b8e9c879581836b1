/*
 * Forwards model changes to a weakly held listener. Once that listener has been collected, the
 * wrapper removes itself from its registry.
 */
package prirotor.server.impl;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;

public final class WeakModelListener extends WeakReference<ModelListener> implements ModelListener {

    private final ServiceMapBase registry;

    public WeakModelListener(@NonNull ModelListener listener, @NonNull ServiceMapBase registry) {
        super(listener);
        this.registry = registry;
    }

    @Override
    public final void modelChanged() {
        ModelListener listener;
        if ((listener = this.get()) != null) {
            listener.modelChanged();
        } else {
            // The wrapper is removed on the first notification that arrives after the listener has
            // been collected.
            this.registry.removeListener(this);
        }
    }
}
