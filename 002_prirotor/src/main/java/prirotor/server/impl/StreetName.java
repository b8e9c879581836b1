/*
 * Splits a street name into a prefix of words that match a given pattern and the remaining core
 * name. It also keeps the address items that carry this name and the lowest level among them.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class StreetName {
	@NonNull
	String name;
	@Nullable
	String prefix = null;
	@Nullable
	final short[] codes;

	final ArrayList<AddressItem> items = new ArrayList<>();
	int minLevel = Integer.MAX_VALUE; 
	int count = 0; 

	final int kind; 
	@Nullable
	StreetName parent = null; 

	public StreetName(@NonNull String name, @Nullable short[] codes0, @NonNull String regexp, int kind0) {
		codes = codes0;
		kind = kind0;

		String[] parts = name.split("[ ]+");

		// Leading matching words are joined without spaces into the prefix; failing that, trailing
		// ones are, though the first word always stays in the name. For example, with a pattern
		// matching "N", "N Main St" gives prefix "N" and name "Main St". If every word matches,
		// they form the name and no prefix is kept.
		if (parts.length > 1) { 
			if (parts[0].matches(regexp)) {
				prefix = parts[0];
				int i=1;
				while (i < parts.length && parts[i].matches(regexp)) {
					prefix += parts[i];
					i++;
				}
				if (i == parts.length) { 
					this.name = prefix;
					this.prefix = null;
					return;
				}
				this.name = parts[i];
				i++;
				while (i < parts.length) {
					this.name += ' ' + parts[i];
					i++;
				}
				return;
			} else if (parts[parts.length-1].matches(regexp)) {
				prefix = parts[parts.length-1];
				int i=parts.length-2;
				while (i > 0 && parts[i].matches(regexp)) {
					prefix = parts[i] + prefix;
					i--;
				}
				this.name = parts[i];
				i--;
				while (i >= 0) {
					this.name = parts[i] + ' ' + this.name;
					i--;
				}
				return;
			}
		}
		this.name = name.trim();
	}

	/**
	 * Stays Integer.MAX_VALUE when items is empty.
	 */
	public final void updateMinLevel() {
		minLevel = Integer.MAX_VALUE;
		for (AddressItem candidate: items) {
			minLevel = Math.min(minLevel, candidate.idLevel());
		}
	}

	@Nullable
	final AddressItem findItem(int itemId, int aliasIdLevel, GeoPartition partition) {
		for (AddressItem candidate: items) {
			if (candidate.itemId != itemId || candidate.idLevel() > aliasIdLevel) continue;
			if (!partition.hasAncestor(candidate.partition)) continue;
			return candidate;
		}
		return null;
	}
}
