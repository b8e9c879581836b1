/*
 * Base for license sources: subclasses parse license text into entries, and refresh turns the
 * currently valid entries into modules in the ModuleManager. entries holds every parsed License by
 * id, while activeEntries holds the one in use per module class name. refresh compares the two,
 * removing expired modules, swapping changed ones and adding new ones, then restores module
 * states. Each instance starts a daily timer that calls refresh, and close cancels it and unloads
 * the modules.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlParseException;

public abstract class LicenseSource {
    private static final Logger logger = LogManager.getLogger("prirotor.server.LicenseSource");

    /**
     * Keyed by licenseId and may hold several licenses for one class name; collectValid picks one
     * of them.
     */
    protected final Map<String, License> entries = new ConcurrentHashMap<>();

    protected final File licenseFile;

    protected final ModuleManager moduleManager;

    protected final String hostName;

    /**
     * Keyed by class name; tracks which modules this source has added to the ModuleManager.
     */
    protected final Map<String, License> activeEntries = new HashMap<>();

    private final Scheduler refreshTimer;

    @NonNull
    public abstract LoadResult load(@NonNull String code, @Nullable String controlNumber) throws IOException, ConfigException2, XmlParseException, LefException;

    @Nullable
    public abstract String getControlNumber();

    public abstract boolean accepts(@NonNull final License license);

    LicenseSource(@NonNull final File licenseFile, @NonNull final ModuleManager moduleManager) throws UnknownHostException {
        super();
        this.licenseFile = licenseFile;
        // A failed host name lookup throws UnknownHostException and aborts construction.
        this.hostName = InetAddress.getLocalHost().getHostName();
        this.moduleManager = moduleManager;
        if (logger.isDebugEnabled()) {
            logger.debug("Local host: " + this.hostName);
        }
        this.refreshTimer = new Scheduler(this.getClass().getSimpleName());
        final TimerTask refresh = new TimerTask() {
            @Override
            public final void run() {
                try {
                    LicenseSource.this.refresh();
                } catch (final Exception e) {
                    LicenseSource.logger.error("Error when refreshing licenses.", e);
                }
            }
        };
        // First refresh at 02:00 on the next day, then once a day.
        final Calendar nextRun = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Tomorrow's date is taken in UTC, while the 02:00 start time is built in the JVM's
        // default time zone.
        nextRun.add(Calendar.DATE, 1);
        final Calendar firstRun = new GregorianCalendar(nextRun.get(Calendar.YEAR), nextRun.get(Calendar.MONTH), nextRun.get(Calendar.DAY_OF_MONTH), 2, 0);
        // 86400000 ms is 24 hours; the timer keeps firing until close cancels it.
        this.refreshTimer.timer.scheduleAtFixedRate(refresh, firstRun.getTime(), 86400000L);
    }

    void readLicenseFile() throws XmlParseException, IOException, ConfigException2, LefException {
        final String path = this.licenseFile.getAbsolutePath();
        // A missing file is only logged and leaves entries unchanged.
        if (!this.licenseFile.exists()) {
            logger.warn("License file " + path + " does not exist.");
            return;
        }
        logger.info("Loading license file " + path + ".");
        try (FileInputStream istream = new FileInputStream(this.licenseFile)) {
            this.readStream(istream);
        }

    }

    abstract void readStream(@NonNull final InputStream istream) throws IOException, XmlParseException, ConfigException2, LefException;

    /**
     * An IOException from writing is logged and swallowed; ConfigException2 propagates.
     */
    protected final void save() throws ConfigException2 {
        try {
            this.writeFile();
        } catch (final IOException e) {
            logger.error("Failed to close output stream.", e);
        }
    }

    abstract void writeFile() throws ConfigException2, IOException;

    abstract void updateFromServer();

    @NonNull
    public final Collection<License> getEntries() {
        return this.entries.values();
    }

    public final boolean hasDuplicate(@NonNull final License other) {
        // Checks only the active licenses, not every parsed entry.
        for (final License lic : this.activeEntries.values()) {
            if (lic.licenseId.equals(other.licenseId)) {
                return true;
            }
        }
        return false;
    }

    public final void close() {
        this.refreshTimer.timer.cancel();
        this.clearEntries();
    }

    private void clearEntries() {
        this.entries.clear();
        // Each module this source activated is removed from the ModuleManager before the tracking
        // map is emptied.
        for (final String className : this.activeEntries.keySet()) {
            this.moduleManager.removeModule(className);
        }
        this.activeEntries.clear();
    }

    final void deleteLicenseFile() {
        if (!this.licenseFile.delete()) {
            logger.error("Could not delete file: " + this.licenseFile.getAbsolutePath());
        }
    }

    public final void refresh() throws ConfigException2 {
        logger.info("Refreshing licenses.");
        this.updateFromServer();
        final Map<String, License> validEntries = this.collectValid();
        // Example: active {A: id1} and valid {A: id2, B: id3} with different nodes for A reloads
        // module A with the id2 node, then adds B since it remains in validEntries.
        for (final License oldLic : this.activeEntries.values()) {
            final License newLic = validEntries.get(oldLic.className);
            if (newLic == null) {
                logger.warn("License for class " + oldLic.className + " has expired.");
                try {
                    this.moduleManager.removeModule(oldLic.className);
                } catch (final Exception e) {
                    logger.error("Failed to remove module for class " + oldLic.className + ".", e);
                }
                continue;
            } else if (!newLic.licenseId.equals(oldLic.licenseId)) {
                // When only the id changes and the config nodes are equal, the module stays loaded
                // and only the tracked license is swapped.
                if (!ServerUtils.nodesEqual(oldLic.licenseNode, newLic.licenseNode)) {
                    this.moduleManager.removeModule(oldLic.className);
                    this.moduleManager.addModule(newLic.className, newLic.licenseNode);
                }
                // Putting under an existing key replaces the value without a structural change, so
                // the loop over values can continue.
                this.activeEntries.put(newLic.className, newLic);
            }
            // Handled classes are dropped so the next loop adds only classes with no active
            // license.
            validEntries.remove(newLic.className);
        }
        for (final License newLic : validEntries.values()) {
            this.moduleManager.addModule(newLic.className, newLic.licenseNode);
            this.activeEntries.put(newLic.className, newLic);
        }
        this.moduleManager.restoreModuleStates();
    }

    /** Currently valid licenses by class name; the most recently generated one wins. */
    @NonNull
    private Map<String, License> collectValid() {
        final Map<String, License> validEntries = new HashMap<>();
        final Date now = new Date();
        for (final License curr : this.entries.values()) {
            final boolean match = this.accepts(curr);
            // A null revokedAt or one before now counts as started.
            final boolean started = curr.revokedAt == null || curr.revokedAt.before(now);
            final boolean validTime = curr.expires.after(now);
            if (match && started && validTime) {
                final License oldLic = validEntries.get(curr.className);
                // On equal generated times the later entry in iteration order wins, since an older
                // one is kept only when it is strictly newer.
                if (oldLic == null || !oldLic.generated.after(curr.generated)) {
                    validEntries.put(curr.className, curr);
                }
            }
        }
        return validEntries;
    }

    public static final class LoadResult {
        /**
         * Both default to zero; LefLicenseSource sets status to 1 on success.
         */
        public int status;
        public int count;
    }
}
