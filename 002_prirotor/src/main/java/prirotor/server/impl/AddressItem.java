/*
 * Represents one candidate match in an address hierarchy: an id whose top bits give its level, a
 * name or street name, coordinates, a bit-packed flag word and several scores. Items link into a
 * parent chain. resolveParents fills that chain lazily from a cache or the owning partition, and
 * applyToChain, normalizeCase and toString walk up it. Scores blend text similarity, closeness to
 * the query point (set by setLocation) and confidence with weights 0.8/0.1/0.1, and compareTo
 * sorts the best first. Alias items can be swapped for typed variants through chooseVariant and
 * findAliasItem, which query the partition by id range.
 */
package prirotor.server.impl;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

public class AddressItem implements Comparable {
	private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.AddressItem");

	/**
	 * idLevel reads the level from bits 26 and up; because the int is signed, a negative id yields
	 * a negative level.
	 */
	final int itemId; 
	/**
	 * A nonzero value marks the item as an alias; isAlias and every alias branch test only this.
	 */
	int aliasId = 0; 
	@NonNull
	String name = "";
	@Nullable
	StreetName streetName;
	/**
	 * Stays NaN until setLocation runs; setLocation skips distance scoring when the new longitude
	 * is NaN.
	 */
	public double longitude = Double.NaN; 
	public double latitude = Double.NaN;
	/**
	 * Zero means no parent, and resolveParents stops climbing there.
	 */
	final int parentId; 
	@Nullable
	AddressItem parent;
	/**
	 * The low nine bits (0x1FF) hold the type that getType returns. Bit 10 (0x400) allows variant
	 * lookup, and bits 11, 13 and 14 select the kind that getMatchKind reports.
	 */
	short flags = 0;
	/**
	 * -1 means unset, which is what hasTypeCode checks.
	 */
	short typeCode = -1;
	/**
	 * The scores divide this by 0x7FFF (32767); the default 10000 adds about 0.1*0.305 = 0.031.
	 */
	short confidence = 10000;
	byte matchLevel = 0;
	byte matchType = 0; 
	private float distanceScore = 0;
	StringArrayPair labels;
	float textScore = 0;
	/**
	 * setBaseScore stores this already divided by 0.8, so combinedBaseScore returns the value that
	 * was passed in.
	 */
	float baseScore = 0; 

	GeoPartition partition;

	public AddressItem(int id, @NonNull String name, @Nullable StreetName street, int parentId, float score, short confidence) {
		itemId = id;
		this.parentId = parentId;
		this.name = name;
		this.streetName = street;
		this.confidence = confidence;
		this.textScore = score;
	}

	public final boolean hasTypeCode() {
		return typeCode != -1;
	}

	public final boolean hasStreetName() {
		return streetName != null;
	}

	@NonNull
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		String s = name.length() == 0 ? "(" + streetName.name + ")" : name;
		buf .append(s) 
			.append(":").append(itemId)
			.append(" (") .append(combinedBaseScore())
			.append(", ").append(textScore)
			.append(", ").append(typeCode)
			.append(", ").append(Integer.toBinaryString(flags))
			.append(", ").append((short) (flags & 0x1FF))
			.append(", ").append(parentId)
			.append(", ").append(longitude)
			.append(", ").append(latitude)
			.append(")");
		if (parent != null) {
			buf .append("->\n  ") .append(parent.toString()); 
		} else {
			buf .append('\n');
		}
		return buf.toString();
	}
	
	public final int idLevel() {
		// Example: 0x0C000005 >> 26 = 3.
		return itemId >> 26;
	}
	
	public final int parentLevel() {
		return parentId >> 26;
	}

	/**
	 * Null clears the link. Passing the item itself, or an item whose parent is this one, is
	 * logged and throws instead.
	 */
	public final void setParent(@Nullable AddressItem newParent) {
		if (newParent == null) {
			parent = newParent;
		} else if (newParent != this && newParent.parent != this) {
			parent = newParent;
		} else {
			logger.error("Loop in address item chain, setParent" + ", partition=" + partition.name + " id=" + itemId + " aliasId=" + aliasId);
			throw new RuntimeException("Internal Error, loop in address item chain, setParent.");
		}
	}

	public static int levelOf(int itemId) {
		return itemId >> 26;
	}

	public final void applyToChain(SearchParams params) throws RaveException {
		AddressItem item = this;
		do {
			// Items without a partition are skipped, but the walk still goes on to their parents.
			if (item.partition != null) item.partition.applyMatch(item, params);
			item = item.parent;
		} while (item != null);
	}

	public final void applyToNamedChain(SearchParams params) throws RaveException {
		AddressItem item = this;
		do {
			// Only items that carry a street name are applied; the others are passed over.
			if (item.hasStreetName()) {
				item.partition.applyMatch(item, params);
			}
			item = item.parent;
		} while (item != null);
	}

	public final void resolveParents(@NonNull HashMap<Integer, AddressItem> parentCache, SearchParams params) throws RaveException {
		AddressItem item = this;
		do {
			if (item.parentId == 0) return;
			if (item.parent == null) {
				Integer key = item.parentId;
				item.parent = parentCache.get(key);
				// The cache also stores null for ids that were looked up without success.
				// containsKey tells such a cached miss apart from an id never tried, so
				// findCandidate runs at most once per parent id per cache.
				if (item.parent == null && !parentCache.containsKey(key)) {
					item.parent = item.partition.findCandidate(item.parentId, params);
					parentCache.put(key, item.parent);
				}
			}
			// An unresolved parent ends the walk; otherwise climbing continues until it reaches a
			// parentId of 0.
			if (item.parent == null) return;
			item = item.parent;
		} while (true);
	}

	public final boolean isAlias() {
		return aliasId != 0;
	}

	/** True when the item's own text matched the query field exactly. */
	public final boolean isExact() {
		return textScore >= 1f;
	}

	public final float combinedScore() {
		// Example: confidence 10000, distanceScore 0 and textScore 1 give 0.8 + 0 + 0.1*0.305 ≈
		// 0.83.
		float c = confidence / (float)0x7FFF;
		return 0.79999995f*textScore + 0.1f*distanceScore + 0.1f*c; 
	}

	public final float combinedBaseScore() {
		float c = confidence / (float)0x7FFF;
		return 0.79999995f*baseScore + 0.1f*distanceScore + 0.1f*c;
	}
	
	public final void computeTextScore(String pattern, String name, SearchParams params) {
		// If typeCode is not among the street name's codes, the item loses its street name and
		// scores 0. A null code list accepts any type.
		if (streetName != null) {
			StreetName sName = streetName;
			short typeCode = this.typeCode;
			boolean isOk = true;
			if (typeCode != -1 && sName.codes != null) {
				isOk = false;
				for (short c: sName.codes) {
					if (c != typeCode) continue;
					isOk = true;
					break;
				}
			}
			if (!isOk) {
				streetName = null;
				textScore = 0;
				return;
			}
		}

		String[] queryFields = null;
		// The name parameter shadows the field. A '|' after the first character splits both
		// strings. The second part weighs 0.2 when the pattern has one; otherwise the first-part
		// score is cut by 2 percent. Example: similarities 1 and 0.5 give 0.8 + 0.1 = 0.9.
		if (name.indexOf('|') > 0) {
			queryFields = name.split("[|]");
			String[] cands = pattern.split("[|]");
			textScore = RankCalculator.computeSimilarity(cands[0], queryFields[0], params);
			if (cands.length > 1) {
				textScore *= 0.8f;
				textScore += 0.2f * RankCalculator.computeSimilarity(cands[1], queryFields[1], params);
			} else {
				textScore *= 0.98f;
			}
		} else {
			textScore = RankCalculator.computeSimilarity(pattern, name, params);
		}
	}
	
	public final AddressItem chooseVariant(short typeCode, SearchParams params) throws RaveException {
		
		// A non-alias keeps itself when no type is requested or when it has a street name.
		if (!isAlias() && (typeCode == 0 || hasStreetName())) {
			return this;
		}
		
		// The item is kept when it already has the requested type, or when bit 0x400 is clear so
		// no variant can be looked up.
		if ((short)(flags & 0x1FF) == typeCode) return this;
		if ((flags & 0x400) == 0) return this;

		AddressItem foundCandidates = findAliasItem((short) (1 <<10), typeCode, params);
		if (foundCandidates == null) {
			return this;
		}

		if (typeCode != 0) {
			if ((((short)(foundCandidates.flags & 0x1FF)) != typeCode)) {
				return this;
			}
		}

		// With a street name, the variant takes that name over and is rescored. It replaces this
		// item only when its combined score is strictly higher.
		if (hasStreetName()) {
			foundCandidates.streetName = streetName;
			String pattern = foundCandidates.partition.splitPrefix(foundCandidates.streetName.name);
			foundCandidates.computeTextScore(pattern, foundCandidates.name, params);
			float score1 = foundCandidates.combinedScore();
			float score0 = combinedScore();
			if (score1 <= score0) return this;
		}

		// The variant inherits this item's parent, so the chain above it stays the same.
		foundCandidates.parent = parent;
		return foundCandidates; 
	}

	public final short getType() {
		return (short)(flags & 0x1FF);
	}
	
	public final AddressItem findAliasItem(short typeFlag, short typeCode, SearchParams params) throws RaveException {
		if (isAlias()) {
			if ((flags & typeFlag) != 0 && getType() == typeCode) {
				return this;
			}
		}

		// For an alias with the 0x400 flag, a typeCode of 0 widens the search to whichever of bits
		// 11 to 14 the item carries. The range query uses this item's own id.
		if (isAlias() && (typeFlag == 1 <<10) && ((flags & typeFlag) != 0)) {
			if (typeCode == 0) {
				typeFlag = (short) (flags & ((1 << 11) + ((1 << 12) + (1<<13) + (1<<14))));
			}

			return partition.findByRange(itemId, typeFlag, typeCode, params);
		}

		AddressItem candidate = this;
		if (isAlias()) {
			candidate = resolveAlias(params);
		}

		// A non-alias item, or the record an alias resolves to, must carry the flag itself, or
		// nothing is found.
		if ((candidate.flags & typeFlag) == 0) {
			return null;
		}

		return partition.findByRange(itemId, typeFlag, typeCode, params);
	}
	
	public final AddressItem resolveAlias(SearchParams params) throws RaveException {
		if (!isAlias()) {
			return this;
		}
		return partition.findCandidate(itemId, params);
	}

	public final int getItemId() {
		return itemId;
	}

	public final void setFlags(short flags) {
		this.flags = flags;
	}

	public final void setTypeCode(short t) {
		typeCode = t;
	}

	public final void setPartition(GeoPartition p) {
		partition = p;
	}

	public final GeoPartition getPartition() {
		return partition;
	}

	public final void setBaseScore(float f) {
		// Dividing by the 0.8 weight and zeroing the other two terms makes combinedBaseScore give
		// back f; for example, f = 0.4 stores 0.5.
		baseScore = f / 0.79999995f;
		confidence = 0;
		distanceScore = 0;
	}

	@NonNull
	public final String getMatchKind() {
		if (isAlias()) {
			if ((flags & 8192) != 0) return "code";
			if ((flags & 16384) != 0) return "codename";
			if ((flags & 2048) != 0) return "alternative";
		}
		return "";
	}

	public final void normalizeCase() {
		AddressItem item = this;
		do {
			// Aliases with bit 0x2000 set are upper-cased whole. Every other item is title-cased,
			// with any part after '|' moved to the front, so "main|st" becomes "St Main".
			if (!item.isAlias() || ((item.flags & 0x2000) == 0)) {
				StringBuffer buf = new StringBuffer(item.name.length());
				int p = item.name.indexOf('|');
				item.appendTitleCase(p+1, item.name.length(), buf);
				if (p >= 0) {
					buf.append(' ');
					item.appendTitleCase(0, p, buf);
				}
				item.name = buf.toString();
			} else {
				item.name = item.name.toUpperCase();
			}
			item = item.parent;
		} while (item != null);
	}

	private void appendTitleCase(int from, int upto, StringBuffer buf) {
		int len = name.length();
		boolean isBoundary = true;
		for (int i=from ; i < upto ; i++) {
			char c = name.charAt(i);
			// A character followed by an apostrophe is lowercased even at a word start, so
			// "o'neil" becomes "o'Neil".
			if (i+1 < len && name.charAt(i+1) == '\'') isBoundary = false;
			buf.append(isBoundary ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// A space, apostrophe, hyphen, period or slash makes the next character start a word.
			isBoundary = (c == ' ' || c == '\'' || c == '-' || c == '.' || c == '/');
		}
	}

	public final void setLocation(double x, double y, @Nullable SearchParams params) {
		longitude = x;
		latitude = y;
		if (params == null) return;
		// Without query coordinates, or with a NaN longitude, the distance score keeps its
		// previous value.
		if (!params.hasCoordinates() || Double.isNaN(x)) return;
		GeoMath math = params.partition.lengthUnits;
		double dx0 = params.coordX - x;
		double dy0 = params.coordY - y;
		// East-west differences are shrunk by the cosine of the mean latitude, which is 1 for
		// non-geographic units. Both axes are then multiplied by the same factor toMeters uses.
		dx0 *= math.latitudeCosine((y+params.coordY)/2);
		dx0 *= math.scale;
		dy0 *= math.scale;
		double dist = Math.sqrt(dx0*dx0 + dy0*dy0);
		double factor;
		// The factor falls linearly from 1 to 0.95 over the first 5000, then to 0.1 at 50000, then
		// toward 0 at 2,550,000, and is clamped at 0. For example, 27500 gives 0.95 -
		// 0.85*22500/45000 = 0.525.
		if (dist < 5000) {
			factor = 1 - dist*0.05/5000;
		} else if (dist < 50000) {
			factor = 0.95 - 0.85*(dist-5000)/45000;
		} else {
			if (0 > (factor = 0.1 - 0.1*(dist-50000)/(2500*1000)))
				factor = 0;
		}
		distanceScore = (float) factor;
	}

	/**
	 * Only strict ancestors count; the item itself does not.
	 */
	public final boolean hasAncestor(@NonNull AddressItem p) {
		AddressItem a = this;
		while (a.parent != null) {
			a = a.parent;
			if (a == p) return true;
		}
		return false;
	}

	@Override
	public int compareTo(@NonNull Object other) {
		AddressItem addr2 = (AddressItem) other;
		// Two items with no base score are ranked by combined score alone, with no name tie-break.
		if (combinedBaseScore() == 0 && addr2.combinedBaseScore() == 0) {
			return (int) Math.signum(addr2.combinedScore() - combinedScore());
		}
		// Higher base scores sort first; equal base scores fall back to ascending name order.
		int diff = (int) Math.signum(addr2.combinedBaseScore() - combinedBaseScore());
		if (diff != 0) return diff;
		return name.compareTo(addr2.name);
	}
}
