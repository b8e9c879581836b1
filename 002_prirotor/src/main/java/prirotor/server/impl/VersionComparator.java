/*
 * Compares dotted version strings of three integer parts, numerically and part by part. It works
 * both as a static helper and as a Comparator whose arguments must be Strings.
 */
package prirotor.server.impl;

import java.util.Comparator;

import org.eclipse.jdt.annotation.Nullable;

public final class VersionComparator implements Comparator<Object> {

	public static int compareVersions(@Nullable String s1, @Nullable String s2) {
		if (isValidVersion(s1) && isValidVersion(s2)) {
			String[] str1 = s1.split("\\.");
			String[] str2 = s2.split("\\.");
			for (int i = 0; i < 3; i++) {
				int v1 = Integer.parseInt(str1[i]);
				int v2 = Integer.parseInt(str2[i]);
				if (v1 > v2) {
					return 1;
				} else if (v1 < v2) {
					return -1;
				}
			}
		} else {
			throw new IllegalArgumentException("Invalid version format!");
		}
		return 0;
	}

	public static boolean isValidVersion(@Nullable String version) {
		if (version == null) {
			return false;
		}
		String[] str = version.split("\\.");
		// Fewer than three parts raise an index exception and non-numeric parts raise
		// NumberFormatException; both are caught and reported as invalid.
		try {
			Integer.parseInt(str[0]);
			Integer.parseInt(str[1]);
			Integer.parseInt(str[2]);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public final int compare(@Nullable Object o1, @Nullable Object o2) {
		return compareVersions((String) o1, (String) o2);
	}
}
