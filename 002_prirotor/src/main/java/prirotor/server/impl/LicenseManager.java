/*
 * Holds the active license source and switches it between the XML and LEF formats. The constructor
 * picks LEF when a .lef file with the given name exists in the license directory, otherwise XML.
 * validate tries new license text as XML first and, if that does not parse, as LEF; each switch
 * closes the old source, which removes its modules, and deletes its file before the new source
 * loads.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlParseException;

public final class LicenseManager {
    /**
     * Public and replaced by validate when the format changes, so a reference read earlier may
     * point at a closed source.
     */
    @NonNull
    public LicenseSource license;

    @NonNull
    private final File lefFile;

    @NonNull
    private final File xmlFile;

    @NonNull
    private final ModuleManager moduleManager;

    @NonNull
    private final LefConnector licenseService;

    @Nullable
    private final Cursor<ServerConfig> settings;

    LicenseManager(@NonNull final File licenseDir, @NonNull final String name, @NonNull final ModuleManager moduleManager, @Nullable final Cursor<ServerConfig> settings) throws IOException, XmlParseException, ConfigException2 {
        this(licenseDir, name, moduleManager, new LefConnector(), settings);
    }

    private LicenseManager(@NonNull final File licenseDir, @NonNull final String name, @NonNull final ModuleManager moduleManager, @NonNull final LefConnector licenseService, @Nullable final Cursor<ServerConfig> settings) throws IOException {
        this.lefFile = new File(licenseDir, name + ".lef");
        this.xmlFile = new File(licenseDir, name + ".xml");
        this.moduleManager = moduleManager;
        this.licenseService = licenseService;
        this.settings = settings;
        if (this.lefFile.exists()) {
            this.license = new LefLicenseSource(this.licenseService, this.lefFile, this.moduleManager, this.settings);
        } else {
            this.license = new XmlLicenseSource(this.xmlFile, this.moduleManager);
        }
    }

    public final void reload() throws ConfigException2, IOException, XmlParseException, LefException {
        this.license.readLicenseFile();
        this.license.refresh();
    }

    public final LicenseSource.@NonNull LoadResult validate(@NonNull final String token, @Nullable final String controlNumber) throws IOException, ConfigException2, XmlParseException, LefException {
        LicenseSource.LoadResult res = null;
        try {
            // Every validate starts by trying XML, even when a LEF source is active.
            if (!(this.license instanceof XmlLicenseSource)) {
                this.license.close();
                this.license.deleteLicenseFile();
                this.license = new XmlLicenseSource(this.xmlFile, this.moduleManager);
            }
            res = this.license.load(token, controlNumber);
        } catch (final XmlParseException e) {
            // Reached when the XML source rejects the text; errors from the LEF load below
            // propagate to the caller.
            if (!(this.license instanceof LefLicenseSource)) {
                this.license.close();
                this.license.deleteLicenseFile();
                this.license = new LefLicenseSource(this.licenseService, this.lefFile, this.moduleManager, this.settings);
            }
            res = this.license.load(token, controlNumber);
        }
        // Only after a successful load is the file written and the modules refreshed; a failed
        // load skips both.
        this.license.save();
        this.license.refresh();
        return res;
    }
}
