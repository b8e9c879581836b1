/*
 * Keeps licenses read from XML. registerLicense parses the License child of each MivalorLicense
 * node into a License stored in entries, and keeps the whole node by license ID so it can be
 * written back. Licenses arrive from a file stream through readStream or from a string through
 * load. addLicense and removeLicense change the maps and then call save and refresh, and writeFile
 * serialises the kept nodes under an MivalorLicenses root. The maps are changed only inside
 * synchronized methods.
 */
package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * License source reading and writing its licenses as an XML tree.
 *
 */
public final class XmlLicenseSource extends LicenseSource {

   private static final Logger logger = LogManager.getLogger("prirotor.server.XmlLicenseSource");

   /**
    * Keyed by license ID, this holds the complete MivalorLicense node rather than just its License
    * child, so writeFile reproduces the full element.
    */
   private final Map<String, ConfigNode> nodesById = new HashMap<String, ConfigNode>();

   XmlLicenseSource(@NonNull final File licenseFile, @NonNull final ModuleManager moduleManager) throws IOException {
      super(licenseFile, moduleManager);
   }

   @Override
   @NonNull
   public LoadResult load(final String licensesStr, @Nullable final String requestProduct) throws IOException, ConfigException2, XmlParseException, LefException {

      final LoadResult result = new LoadResult();

      // The string is turned into UTF-8 bytes, and the name of the root element decides between a
      // list and a single license.
      final ConfigNode config = new XmlConfig(new ByteArrayInputStream(licensesStr.getBytes(StandardCharsets.UTF_8)), null);
      final String name2 = config.getName();

      if (name2.equals("MivalorLicenses")) {

         // The elements are <MivalorLicense> tags.
         for (final ConfigNode licenseInfo : config.getSubNodes("MivalorLicense")) {

            try {
               addLicense(licenseInfo);
               // status counts added licenses and count counts rejected ones, so a list with two
               // good licenses and one duplicate ID gives status 2 and count 1.
               result.status += 1;
            } catch (final Exception e) {
               XmlLicenseSource.logger.warn("Failed to add license.", e);
               result.count += 1;
            }

         }
      } else if (name2.equals("MivalorLicense")) {
         // Unlike the list case, a failure to add this single license propagates to the caller.
         addLicense(config);
         result.status += 1;

      } else {
         XmlLicenseSource.logger.error("Failed to add license.");
         throw new ConfigException2("Must be either an MivalorLicense or an MivalorLicenses node.");
      }

      return result;

   }

   @Override
   public String getControlNumber() {
      return null;
   }

   @Override
   public void readStream(final InputStream inputStream) throws IOException, XmlParseException, LocatedConfigException {
      // The stream root must be an MivalorLicenses node; invalid entries are logged and skipped, so
      // one bad license does not block loading the rest.
      final ConfigNode config = new XmlConfig(inputStream, "MivalorLicenses");

      try {
         for (final ConfigNode licenseInfo : config.getSubNodes("MivalorLicense")) {

            try {
               registerLicense(licenseInfo);
            } catch (final Exception e) {
               XmlLicenseSource.logger.error("Invalid license encountered.", e);
            }
         }
      } catch (final ConfigException2 e) {
         throw new LocatedConfigException(config, e.getMessage());
      }
   }

   @Override
   public synchronized void writeFile() throws ConfigException2, IOException {
      // The written file always has an MivalorLicenses root, matching what readStream expects.
      final MemoryConfigNode root = new MemoryConfigNode("MivalorLicenses");

      // Iteration follows HashMap order, so the file need not keep the order in which licenses
      // were added.
      for (final ConfigNode node : this.nodesById.values()) {
         root.addSubNode(node);
      }

      try (FileOutputStream out = new FileOutputStream(this.licenseFile)) {
         final XmlConfigWriter writer = new XmlConfigWriter(root);
         writer.writeTo(out);
      }
   }

   @Override
   public void updateFromServer() {

   }

   @Override
   public boolean accepts(@NonNull final License license) {
      // The match ignores case: a hostname of "SERVER1" is accepted when hostName is "server1".
      return license.hostname.equalsIgnoreCase(this.hostName);
   }

   /**
    * Add a license. This method will save the <code>entries</code> to file.<br>
    * <br>
    * Refuses to add a license with a license ID already present.
    */
   @SuppressWarnings("resource")
   @NonNull
   public synchronized License addLicense(@NonNull final ConfigNode licenseNode) throws ConfigException2, LefException, FileNotFoundException {
      // Registering first means a duplicate or invalid license throws before save and refresh are
      // reached.
      final License license = registerLicense(licenseNode);
      save();
      refresh();
      return license;
   }

   @NonNull
   private synchronized License registerLicense(@NonNull final ConfigNode licenseNode) throws LocatedConfigException, LefException {
      try {
         final ConfigNode licenseInfo2 = licenseNode.getSubNode("License");
         final License license = new License(licenseInfo2);

         // Check that the ID is not already taken
         if (this.nodesById.containsKey(license.licenseId)) {
            XmlLicenseSource.logger.warn("Trying to add license with ID that already exists. " + "License ID is " + license.licenseId + ".");
            throw new IllegalStateException("A license with the specified ID does already exist. " + "Remove the old one first.");
         }

         this.nodesById.put(license.licenseId, licenseNode);
         this.entries.put(license.licenseId, license);
         return license;
      } catch (final ConfigException2 e) {
         // Wrapping the error with the node lets it carry that node's location.
         throw new LocatedConfigException(licenseNode, e.getMessage());
      }
   }

   /**
    * Remove a license from the list of available license files.
    */
   public synchronized void removeLicense(@NonNull final String licenseId) throws FileNotFoundException, ConfigException2 {
      final License license = this.entries.remove(licenseId);
      this.nodesById.remove(licenseId);
      // An unknown ID changes nothing in the maps, yet save and refresh still run below.
      if (license != null) {

         // The license's class name is the key both for the active entries and for the module to
         // unload.
         this.activeEntries.remove(license.className);

         this.moduleManager.removeModule(license.className);
      }
      save();
      refresh();

   }

}
