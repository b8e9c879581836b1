package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlParseException;

/**
 * Utilities for server modules.
 *
 */
public final class ServerUtils2 {

   private static final Logger logger = LogManager.getLogger("prirotor.server.PriroTorServerUtils");

   /**
    * Extract the skeleton file for folder <code>folder</code> from the jar
    * file.
    */
   public static void extractSkeleton(final String resourcePath, final File folder, final boolean devEnv) throws IOException {

      // In a development environment the skeleton is read from the build output folder relative to
      // the working directory, otherwise it is loaded as a classpath resource.
      final URL url;
      if (devEnv) {
         final File file = new File("build/resources/main", resourcePath);
         url = file.toURI().toURL();
      } else {
         url = AbstractServerModule.class.getResource(resourcePath);
      }
      if (ServerUtils2.logger.isDebugEnabled()) {
         ServerUtils2.logger.debug("Using skeleton URL " + url);
      }

      // The null check below only sees a missing resource if ZipExtractor keeps the given URL; the
      // debug log above prints a missing classpath resource as null.
      final ZipExtractor extractor = new ZipExtractor(url);
      if (extractor.url == null) {
         ZipExtractor.logger.warning("No skeleton for folder " + folder.getAbsolutePath() + ".");
         return;
      }
      // Entries are written below folder; the stream is closed even when extraction fails.
      try (ZipInputStream stream = new ZipInputStream(extractor.url.openStream())) {
         ZipExtractor.extract(stream, folder);
      }
   }

   /**
    * 
    * @return The server's home folder, below the ".prirotor/server3" path.
    * @throws IOException
    */
   public static File getHomeFolder(final ServletContext context) throws IOException {

      // The environment variable name is handed to the resolver, which decides how it competes
      // with the segments below.
      final DirectoryResolver resolver = new DirectoryResolver("PRIROTOR_SERVER_HOME");

      // Relative location is .prirotor/server3
      resolver.addPathSegment(".prirotor");
      resolver.addPathSegment("server3");

      // Example: with the segments added, a home-based result ends in ".prirotor/server3".
      return resolver.getDirectory(context);
   }

   /**
    * Builds the type, encoding and expiry tables for served static files; several extensions may
    * share one call as a space separated list.
    */
   public static ServletMappings createMimeMap() {
      final ServletMappings mime = new ServletMappings();
      mime.addTypeMapping("text/html", "html xhtml");
      mime.addEncodingMapping("UTF-8", "html xhtml");
      mime.addTypeMapping("text/xml", "xml");
      mime.addEncodingMapping("UTF-8", "xml");
      mime.addTypeMapping("text/xml", "idoc igeo");
      mime.addEncodingMapping("UTF-8", "idoc igeo");
      mime.addTypeMapping("text/css", "css");
      mime.addEncodingMapping("UTF-8", "css");
      // Log files get a type but no encoding mapping, unlike txt.
      mime.addTypeMapping("text/plain", "log");
      mime.addTypeMapping("text/plain", "txt");
      mime.addEncodingMapping("UTF-8", "txt");
      mime.addTypeMapping("text/plain", "java");
      mime.addEncodingMapping("UTF-8", "java");
      mime.addTypeMapping("application/javascript", "js");
      mime.addEncodingMapping("UTF-8", "js");
      mime.addTypeMapping("image/gif", "gif");
      mime.addTypeMapping("image/jpeg", "jpg jpeg");
      mime.addTypeMapping("image/png", "png");
      // The utf8 and latin1 extensions carry only an encoding, so their content type comes from
      // elsewhere.
      mime.addEncodingMapping("UTF-8", "utf8");
      mime.addEncodingMapping("ISO-8859-1", "latin1");
      // Jar files expire after 365 days (in milliseconds)
      for (final String extension : StringUtils.split("jar")) {
         // 365 * 24 * 60 * 60 * 1000 = 31536000000 ms; the long suffix is needed since the value
         // exceeds int range.
         mime.mappings.extensionExpiry.put(extension, 31536000000L);
      }
      return mime;
   }

   public static boolean isLowMemory() {
      // maxMemory is Long.MAX_VALUE when the JVM has no limit, which counts as not low.
      final long maxMemory = Runtime.getRuntime().maxMemory();
      // Less than 128MB
      return maxMemory < 134217728L;
   }

   public static Cursor<AliasConfig> loadConfig(final File configFile) throws ConfigException2, XmlParseException, IOException {
      return ConfigFileStore.open(configFile, new AliasConfig());
   }

   /**
    * Resolve an image property value.<br>
    * <br>
    * An empty value gives no image, a value starting with "redirect:" gives a
    * redirect to the rest of the value, anything else is resolved as a path
    * relative to the config node.
    */
   @SuppressWarnings("null")
   public static ImageHolder resolveImage(final ConfigNode config, final String attr) {

      // A missing attribute reads as the empty string and so yields no image.
      final String val = config.getValue(attr, "");
      if (StringUtils.isEmpty(val)) {
         return new ImageHolder.NotFoundResponse();
      } else if (val.startsWith("redirect:")) {
         // Example: "redirect:/img/a.png" redirects to "/img/a.png".
         final String value = val.substring("redirect:".length());
         return new ImageHolder.RedirectResponse(value);
      } else {
         final String path = config.absolutePath(val);
         final Url parsePath = Url.parsePath(path);
         final File file = ServerUtils.urlToFile(parsePath);
         // A missing file is logged and treated like an empty value instead of failing.
         if (!file.exists()) {
            ServerUtils2.logger.error("Could not find file for image " + parsePath);
            return new ImageHolder.NotFoundResponse();
         }
         return new ImageHolder.FileResponse(file);
      }
   }

}
