/*
 * Turns LEF license text into per-module License entries for the base class to activate. load and
 * readLicenseFile both go through readStream, which parses into the shared license and
 * checksumValid fields, checks the checksum and control number, then builds entries.
 * updateFromServer fetches the license again by its header and, when the returned hash differs,
 * swaps in the new license, rebuilds entries and rewrites the file.
 */
package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class LefLicenseSource extends LicenseSource {
    /**
     * Pairs a module class name with the optional config node passed to that module's License; a
     * null config gives the module none.
     */
    static final class ModuleSpec {
        @NonNull
        final String moduleName;

        @Nullable
        final ConfigNode config;

        ModuleSpec(final String moduleName, final ConfigNode config) {
            super();
            this.moduleName = moduleName;
            this.config = config;
        }
    }

    private static final Logger logger2 = LogManager.getLogger("prirotor.server.LefLicenseSource");

    /**
     * Granted whenever map-server permission is present; MapModule2 gets a License node with
     * allowTiling set to true.
     */
    private static final List<ModuleSpec> BASE_MODULES = Collections.unmodifiableList(
        Arrays.asList(
            new ModuleSpec("prirotor.server.mapmodule.MapModule2", ConfigBuilder.create("License").setProperty("allowTiling", "true").getNode()),
            new ModuleSpec("prirotor.server.webmap5module.WebMap5Module", null)
        )
    );

    /**
     * Added on top of the base modules only when the GEO_SERVER flag is set.
     */
    private static final List<ModuleSpec> GEO_MODULES = Collections.unmodifiableList(
        Arrays.asList(
            new ModuleSpec("prirotor.server.geocodemodule.GeocodeModule2", null),
            new ModuleSpec("prirotor.server.geoanalyticsmodule.GeoAnalyticsModule", null),
            new ModuleSpec("prirotor.server.route2module.Route2Module", null)
        )
    );

    private final LefConnector licenseService;

    private final Cursor<ServerConfig> settings;

    @Nullable
    public LicenseBlock license;

    private boolean checksumValid;

    private String controlNumber;

    LefLicenseSource(@NonNull final LefConnector licenseService, @NonNull final File licenseFile, @NonNull final ModuleManager moduleManager, @Nullable final Cursor<ServerConfig> settings) throws IOException {
        super(licenseFile, moduleManager);
        this.licenseService = licenseService;
        this.settings = settings;
        // Without a settings cursor the control number starts as null until load supplies one.
        this.controlNumber = this.settings == null ? null : this.settings.next().getControlNumber();
    }

    @Override
    @Nullable
    public final String getControlNumber() {
        // Reports the parsed license header, not the controlNumber field, so it is null until a
        // license has been parsed.
        return this.license != null ? this.license.header : null;
    }

    @Override
    @NonNull
    public final LoadResult load(final String lef, @Nullable final String number) throws IOException, LefException {
        // Stored before parsing because readStream checks the header against it.
        this.controlNumber = number;
        final LoadResult res = new LoadResult();
        // Cleared first, so a text that fails any check leaves no entries from the previous
        // license.
        this.entries.clear();
        this.readStream(new ByteArrayInputStream(lef.getBytes(StandardCharsets.UTF_8)));
        // Reached only after readStream succeeded; a WrappedServerException from closing the
        // cursor is only logged, so the load still reports success.
        if (this.settings != null) {
            this.settings.next().setControlNumber(number);
            try {
                this.settings.close();
            } catch (final WrappedServerException e) {
                logger2.error("Could not save control hash.");
            }
        }
        res.status = 1;
        return res;
    }

    @Override
    public final void readStream(@NonNull final InputStream licenseFileContents) throws IOException, LefException {
        // Order matters: a bad checksum or a header failing the control-number check throws before
        // any entry is built.
        this.parseLicense(licenseFileContents);
        if (!this.checksumValid) {
            throw new LefException("Invalid checksum.");
        }
        if (!ControlNumbers.checkControlNumber(this.license.header, this.controlNumber)) {
            throw new LefException("Invalid control number.");
        }
        this.buildEntries();
    }

    private synchronized void parseLicense(@NonNull final InputStream is) throws IOException {
        final String licenseBlock = IOUtils.toString(is, StandardCharsets.UTF_8);
        final LefParser lefParser = new LefParser();
        this.checksumValid = lefParser.parse(licenseBlock);
        this.license = lefParser.response;
    }

    private synchronized void buildEntries() throws LefException {
        String productLevel = "";
        boolean mapServer = false;
        boolean geoServer = false;
        Date dateStart = null;
        // Without a TIMELIMIT line, or with an end date that does not parse, entries run until the
        // far-future date.
        Date dateEnd = HttpDates.farFutureDate();

        for (final ConfigLine item : this.license.lines) {
            switch (item.name) {
            case "TIMELIMIT":
                dateStart = LefUtils.parseDate(item.owner);
                // One day is added to the parsed end date, so an end date of the 10th gives an
                // expiry on the 11th at the same time of day; collectValid counts a license valid
                // only while expires is after now.
                final Date endDate = LefUtils.parseDate(item.comment);
                if (endDate != null) {
                    final Calendar c = Calendar.getInstance();
                    c.setTime(endDate);
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    dateEnd = c.getTime();
                }
                break;
            case "MAPSERVER":
                // Both MAPSERVER and GEO_SERVER lines OR into mapServer, so either can switch it
                // on and none can switch it off; geoServer takes the value of the last GEO_SERVER
                // line.
                mapServer |= LefUtils.hasFlagYes(item, "MAPSERVER");
                break;
            case "GEO_SERVER":
                geoServer = LefUtils.hasFlagYes(item, "GEO_SERVER");
                mapServer |= geoServer;
                break;
            case "PRODUCTLEVEL":
                productLevel = item.type;
                break;
            }
        }
        // An unsupported product level clears the entries and throws; a supported one with the
        // verified flag also clears and throws, and one without map-server permission throws.
        if (LefUtils.isSupportedCode(productLevel)) {
            if (this.license.verified) {
                logger2.error("LEF blacklisted.");
                this.entries.clear();
                throw new LefException("LEF blacklisted.");
            } else if (mapServer) {
                final List<ModuleSpec> specs = new ArrayList<>(BASE_MODULES);
                if (geoServer) {
                    specs.addAll(GEO_MODULES);
                }
                final Date now = new Date();
                final String header = this.license.header;
                // Ids are the header plus a running index: header H with geo enabled gives H #0 to
                // H #4 over two base and three geo modules.
                int i = 0;
                for (final ModuleSpec spec : specs) {
                    final License lic = new License(header + " #" + i++, spec.moduleName, dateStart, dateEnd, now, this.hostName, spec.config);
                    // Entries are keyed by licenseId and not cleared here, so a rebuild from
                    // updateFromServer replaces ids of the same header and leaves others;
                    // collectValid picks one per class name.
                    this.entries.put(lic.licenseId, lic);
                }
            } else {
                throw new LefException("LEF does not give server permissions.");
            }
        } else {
            logger2.error("Bad product level: " + productLevel);
            this.entries.clear();
            throw new LefException("Product level not valid for Acme Map Platform: '" + productLevel + "'");
        }
    }

    @Override
    public final boolean accepts(@NonNull final License license) {
        // Every License this source built is accepted, so collectValid filters only on dates.
        return true;
    }

    @Override
    public final synchronized void writeFile() throws IOException {
        try (FileOutputStream os = new FileOutputStream(this.licenseFile)) {
            // The file holds the normalized text followed by the expected hash on its own line.
            final String text = this.license.normalizedText + "\n" + this.license.expectedHash;
            IOUtils.write(text, os, "UTF-8");
        }
    }

    @Override
    public final void updateFromServer() {
        if (this.license == null) {
            return;
        } else if (!this.checksumValid) {
            logger2.error("Bad checksum.");
            return;
        }
        String licenseKey;
        String checkSum;
        // Header and hash are read together under the lock so both come from the same license even
        // if another thread replaces it.
        synchronized (this) {
            licenseKey = this.license.header;
            checkSum = this.license.expectedHash;
        }
        String newLicenseText = null;
        try {
            newLicenseText = LefConnector.requestLef(licenseKey, "1", "PriroTorServer", "PriroTorServer", false);
        } catch (final LefException e) {
            logger2.error("Bad LEF: " + e.getMessage());
            return;
        }
        if (newLicenseText == null || newLicenseText.isEmpty()) {
            return;
        }
        final LefParser lefParser = new LefParser();
        final boolean status = lefParser.parse(newLicenseText);
        if (!status) {
            logger2.error("Could not get valid LEF from server.");
            return;
        }
        final LicenseBlock newLicense = lefParser.response;
        // Only a different hash counts as new license text; an equal one leaves license, entries
        // and file untouched.
        if (!newLicense.expectedHash.equals(checkSum)) {
            // License has changed.
            synchronized (this) {
                this.license = newLicense;
                this.checksumValid = true;
            }
            // A buildEntries failure is only logged, and the new license is still written to the
            // file.
            try {
                this.buildEntries();
            } catch (final LefException e) {
                logger2.error("Invalid LEF.", e);
            }
            try {
                this.writeFile();
                logger2.info("Got updated LEF file from server.");
            } catch (final IOException e) {
                logger2.error("Failed to save updated LEF license.", e);
            }
        }
    }
}
