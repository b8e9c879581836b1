/*
 * Finds the directory for a named setting by checking, in order, an environment variable, a Java
 * system property and a servlet init parameter of that name. The first of these that has a value
 * is used as the folder path as written. When none has a value, the folder is the user's home
 * directory plus the segments added so far, in the order they were added. The folder is created if
 * needed and then passed to ServerUtils.checkFolderAccess before it is returned.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.SystemUtils;

public final class DirectoryResolver {
	private final String settingName;
	private List<String> pathSegments = new ArrayList<String>();

	public DirectoryResolver(String settingName) {
		this.settingName = settingName;
	}

	public final synchronized void addPathSegment(String segment) {
		pathSegments.add(segment);
	}

	public final synchronized File getDirectory(ServletContext servletContext) throws IOException {
		String base = lookupBase(servletContext);
		File folder = resolveBase(base);
		// The boolean from mkdirs is ignored, so a folder that already exists is not an error at
		// this step.
		folder.mkdirs();
		ServerUtils.checkFolderAccess(folder);
		return folder;
	}

	/**
	 * An explicit base replaces the home-based path completely, and added segments are not
	 * appended to it. For example, segments "a" and "b" give home/a/b only when no setting is
	 * found.
	 */
	private synchronized File resolveBase(String base) {
		if (base != null)
			return new File(base);

		File folder = SystemUtils.getUserHome();
		for (String pathSegment : pathSegments) {
			folder = new File(folder, pathSegment);
		}
		return folder;
	}

	/**
	 * Later sources are consulted only while the value is still null, so an environment variable
	 * wins over a property, which wins over an init parameter.
	 */
	private synchronized String lookupBase(ServletContext servletContext) {
		// Check environment variable
		String base = Strings.trimToNull(System.getenv(settingName));
		// Check Java property
		if (base == null)
			base = Strings.trimToNull(System.getProperty(settingName));
		// Check servlet context parameter
		if (base == null)
			base = Strings.trimToNull(servletContext.getInitParameter(settingName));
		return base;
	}
}
