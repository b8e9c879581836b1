package prirotor.server.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* Class loader used for plugins. It loads all jars in the lib folder, and the classes folder.  */
public final class ModuleClassLoader extends URLClassLoader {
  private static final Logger LOG = LogManager.getLogger("prirotor.server.PriroTorServerClassLoader");

  public ModuleClassLoader(final File serverFolder) {
    // The parent is the loader of this class, so with standard delegation the parent is asked
    // first and module classes cannot replace classes it already provides.
    super(buildUrls(serverFolder), ModuleClassLoader.class.getClassLoader()); // Bind the files and folders we want here
  }

  private static URL[] buildUrls(final File serverFolder) {
    final File classes = new File(serverFolder, "classes"); // Classes folder
    final File libs = new File(serverFolder, "lib"); // Lib folder - the jars are in here

    // listFiles returns null when lib is missing or unreadable; in that case only the classes
    // folder is used.
    File[] libraries = libs.listFiles((current, name) -> name.endsWith(".jar")); // Lists all the files in the lib folder with the .jar ending
    if (libraries == null) // The lib folder could not be listed
      libraries = new File[0]; // Use an empty array

    // Slot 0 holds the classes folder, so it is searched before any jar.
    final URL[] urls = new URL[1 + libraries.length]; // One URL for the classes folder plus one for each jar

    try {
      urls[0] = classes.toURI().toURL();

      int i = 1;
      for (final File file : libraries)
        urls[i++] = file.toURI().toURL();

      return urls;
    } catch (final MalformedURLException e) {
      LOG.error("Failed to create class loader for plugins.", e);

      // After a failure the loader has no URLs and can only find classes through its parent.
      return new URL[0];
    }
  }

  @Override
  public final Class<?> loadClass(final String name) throws ClassNotFoundException {
    // Logs every request, including those answered by the parent.
    LOG.trace("Loading " + name);
    return super.loadClass(name); // Load the class
  }
}
