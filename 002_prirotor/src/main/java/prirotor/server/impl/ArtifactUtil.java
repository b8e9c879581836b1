package prirotor.server.impl;

import java.util.Comparator;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Helper methods for coordinates (groupId:artifactId:version) and version
 * strings.
 * 
 */
public final class ArtifactUtil {

	/**
	 * Groups are groupId, artifactId and version. The version is one word block, optionally
	 * followed by one or two numeric blocks, e.g. "a:b:v1.2.3" matches while "a:b:v1.x" does not.
	 */
	private static final Pattern COORDINATE_PATTERN = Pattern
			.compile("^([\\w\\-]+):([\\w\\-]+):([\\w\\-]+(?:$|(?:\\.\\d+(?:$|(?:\\.\\d+$)))))");

	/**
	 * Greedy up to the last ':' and then the first block and its '.', so "a:b:v1.2.3" is cut to
	 * "2.3" and a plain "v1.2" to "2".
	 */
	private static final Pattern PREFIX_PATTERN = Pattern.compile("^.*:[^.:]+\\.");

	/**
	 * Group 1 is everything up to the first numeric block, group 2 the first numeric block and
	 * group 3 the optional second one; "a:b:v1.2.3" gives "a:b:v1", "2" and "3".
	 */
	private static final Pattern VERSION_PATTERN = Pattern
			.compile("((?:^|(?:^.*:))[^.]+)\\.(\\d+)(?:$|\\.(\\d+$))");

	/**
	 * Orders version strings so that higher versions come first. Null or
	 * empty values come last. A prefix up to the first '.' after the last ':'
	 * is removed before comparing; the remaining blocks must be numeric.
	 * Versions with equal first blocks and different block counts are ordered
	 * by the difference of their block counts.
	 */
	static final Comparator<String> VERSION_COMPARATOR = (final String comp1, final String comp2) -> {
		// A null sorts after any non-null value; two nulls also give 1, so null is never equal to
		// itself here.
		if (comp1 == null) {
			return 1;
		}
		else if (comp2 == null) {
			return -1;
		}

		// For "x:y:v1.10" the prefix "x:y:v1." is removed and "10" is left as one block.
		final String[] part1 = PREFIX_PATTERN.matcher(comp1).replaceFirst("")
				.split("\\.");
		final String[] part2 = PREFIX_PATTERN.matcher(comp2).replaceFirst("")
				.split("\\.");

		// A string without a prefix keeps its first block, and a blank or dot-only remainder gives
		// an empty first element or an empty array; both sort last.
		if (part1.length <= 0 || part1[0].length() == 0) {
			return 1;
		}

		if (part2.length <= 0 || part2[0].length() == 0) {
			return -1;
		}

		// Integer.valueOf throws NumberFormatException on a non-numeric block, for example a
		// prefix-free "v1.2", so sorting such values aborts.
		final Integer p1v1 = Integer.valueOf(part1[0]);
		final Integer p2v1 = Integer.valueOf(part2[0]);
		// The arguments are swapped so that larger numbers come first, giving a descending order.
		int result = p2v1.compareTo(p1v1);

		if (result != 0) {
			return result;
		}

		// With equal first blocks the longer remainder comes first, e.g. "x:y:v1.2.3" before
		// "x:y:v1.2".
		result = part2.length - part1.length;

		// Equal lengths of 1 leave nothing further to compare; equal lengths above 1 fall through
		// to the second block, and blocks past the second are ignored.
		if (result != 0 || part1.length == 1) {
			return result;
		}

		// Both arrays have a second element here, since their lengths are equal and not 1.
		final Integer p1v2 = Integer.valueOf(part1[1]);
		final Integer p2v2 = Integer.valueOf(part2[1]);
		result = p2v2.compareTo(p1v2);

		return result;
	};

	/**
	 * Determines if a given coordinate is valid (i.e. contains groupId,
	 * artifactId and version).
	 * 
	 * @param coordinate
	 *            The coordinate to be checked. May be null.
	 * @return True if this is a valid coordinate, false otherwise.
	 */
	public static boolean isCoordinate(final @Nullable String coordinate) {
		// groupId and artifactId allow only word characters and '-', so a dotted groupId such as
		// "org.example:a:v1" is not a coordinate.
		if (coordinate == null || !COORDINATE_PATTERN.matcher(coordinate).matches()) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if <code>version</code> consists of a first block followed by one
	 * or two numeric blocks, optionally preceded by a coordinate prefix.
	 * 
	 * @param version
	 *            The version String.
	 * @return True if the <code>version</code> String matches, false
	 *         otherwise.
	 */
	public static boolean isVersion(final @NonNull String version) {
		return VERSION_PATTERN.matcher(version).matches();
	}

	/**
	 * Checks if <code>version</code> contains a major revision, a minor
	 * revision and an build number.
	 * 
	 * @param version
	 *            The version String.
	 * @return True if the <code>version</code> String contains at least three
	 *         blocks, false otherwise.
	 */
	public static boolean hasThreeParts(final @NonNull String version) {
		// Counts every '.'-separated block, including those of a coordinate prefix, so "g.h:a:v1"
		// already counts as three.
		if (version.split("\\.").length >= 3) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Removes the trailing numeric blocks from the version String, keeping
	 * only the first block.
	 * 
	 * @param version
	 *            The version String.
	 * @return The shortened version String.
	 */
	public static @NonNull String stripVersion(final @NonNull String version) {
		// Input that does not match is returned unchanged.
		return VERSION_PATTERN.matcher(version).replaceFirst("$1");
	}

	/**
	 * Removes additional blocks from the version String if it contains at least
	 * three blocks. All blocks (starting with the third) are removed, except
	 * for the first and second block.
	 * 
	 * @param version
	 *            The version String.
	 * @return The shortened version String.
	 */
	public static @NonNull String shortenVersion(final @NonNull String version) {
		// Drops only the third block: "v1.2.3" becomes "v1.2". Input that does not match is
		// returned unchanged.
		return VERSION_PATTERN.matcher(version).replaceFirst("$1.$2");
	}

	/**
	 * Joins the three parameters into a single coordinate using a ':' as
	 * separator. Does not check if the coordinate is valid.
	 * 
	 * @param groupId
	 *            The groupId.
	 * @param artifactId
	 *            The artifactId.
	 * @param version
	 *            The version.
	 * @return A new coordinate String.
	 */
	public static @NonNull String toCoordinate(final @NonNull String groupId, final @NonNull String artifactId,
			final @NonNull String version) {
		return groupId + ":" + artifactId + ":" + version;
	}

	/**
	 * Returns the groupId part of a coordinate. Does not check whether the
	 * coordinate is valid.
	 * 
	 * @param coordinate
	 *            The coordinate.
	 * @return The groupId part, or the unchanged input if it is not a valid
	 *         coordinate.
	 */
	public static @NonNull String getGroupId(final @NonNull String coordinate) {
		// replaceFirst returns the input unchanged when the pattern does not match, which is why
		// invalid coordinates pass through.
		return COORDINATE_PATTERN.matcher(coordinate).replaceFirst("$1");
	}

	/**
	 * Returns the artifactId part of a coordinate. Does not check whether the
	 * coordinate is valid.
	 * 
	 * @param coordinate
	 *            The coordinate.
	 * @return The artifactId part, or the unchanged input if it is not a valid
	 *         coordinate.
	 */
	public static @NonNull String getArtifactId(final @NonNull String coordinate) {
		// "a:b:v1.2" gives "b"; a match always spans the whole string, so only the group is left.
		return COORDINATE_PATTERN.matcher(coordinate).replaceFirst("$2");
	}

	/**
	 * Returns the version part of a coordinate. Does not check whether the
	 * coordinate is valid.
	 * 
	 * @param coordinate
	 *            The coordinate.
	 * @return The version part, or the unchanged input if it is not a valid
	 *         coordinate.
	 */
	public static @NonNull String getVersion(final @NonNull String coordinate) {
		// "a:b:v1.2.3" gives "v1.2.3".
		return COORDINATE_PATTERN.matcher(coordinate).replaceFirst("$3");
	}

	public static @NonNull String getId(final @NonNull ConfigNode node) throws ConfigException2 {
		return node.getValue("id");
	}

	public static @NonNull ConfigNode createServiceNode(final @NonNull String id) {
		return ConfigBuilder.create("Service")
				.setProperty("id", id)
				.getNode();
	}
}
