/*
 * Resolves a geocoding query into a ranked list of address items in one of two ways. When the
 * query has text content, it matches each field against partition indexes, trims the lists by
 * score, links items from different fields into parent chains, attaches house numbers, ranks and
 * trims again, and resolves aliases. Otherwise it finds roads and point addresses near the query
 * coordinate, adjusts confidence by language, and sorts. Both paths rebuild the shared itemIndex
 * before parents are resolved. Results are finally reprojected when the partition has a
 * transformer.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.crs.CrsTransformer;
import prirotor.server.impl.HouseNumberMatcher.GeoIdMatch;
import prirotor.server.impl.HouseNumberMatcher.HouseNumberCandidate;

/**
 * Holds one SearchParams. Each search path recreates itemIndex, and registerItem, makeChains and
 * finishItems read or write it after that point.
 */
public class ReverseGeocoder {
    private final SearchParams query;
    private static final Logger log = 
        LogManager.getLogger("prirotor.server.geocodemodule.GCEngine");
    
    /**
     * Maps an item id to the preferred item with that id. It must be created before registerItem
     * or finishItems runs, because both dereference it.
     */
    private HashMap<Integer, AddressItem> itemIndex;
    
    public ReverseGeocoder(@NonNull SearchParams query) {
        this.query = query;
    }
    
    @NonNull
    public final ArrayList<AddressItem> search() throws Exception {
        // A query with content always takes the text path, even if it also carries coordinates.
        ArrayList<AddressItem> result = query.hasContent() 
                ? searchFields()
                : searchRoadsAndAddresses();
                
        // Each result's longitude and latitude are passed through forward in place and written
        // back with a null query. One two-element buffer is reused for every item.
        CrsTransformer trans = query.partition.transformer;
        if (trans != null) {
            double[] xy = new double[2];
            for (AddressItem item : result) {
                xy[0] = item.longitude;
                xy[1] = item.latitude;
                trans.forward(xy, xy);
                item.setLocation(xy[0], xy[1], null);
            }
        }
        return result;
    }
	
	@NonNull 
	private ArrayList<AddressItem> searchRoadsAndAddresses() throws Exception {
		final double x = query.coordX, y = query.coordY;
		// The radius is capped at 10000 whatever the query asks for.
		final int radius = Math.min(query.searchRadius, 10000);
		final int maxAnswers = query.maxAnswers;

		HouseNumberMatcher streets = query.partition.roadNetwork;
		PointQuery loader = query.partition.pointAddresses;
		// At least one of the road network or point addresses must be configured; otherwise the
		// search fails with RaveException.
		if (streets == null && loader == null)
			throw new RaveException("Reverse geocoding not configured " + 
									"(missing road network and point addresses)");

		ArrayList<AddressItem> fullList = new ArrayList<AddressItem>();

		// Retry with a larger result count until enough distinct items are found (at most three attempts).
		if (streets != null) {
			// resultZoom grows as zoom*2+4. With maxAnswers 5, the attempts ask for 5, 14 and then
			// 32 hits. The loop stops once there are at least maxAnswers items and no fewer items
			// than hits, or after attempt index 2.
			for (int attempts = 0, resultZoom = maxAnswers;; attempts++) {
				// Only the items from the last attempt survive, since each attempt starts from an
				// empty list.
				fullList.clear();
				Collection<GeoSearchIndex.SearchHit> list = streets.params.findNearest(x, y, radius, resultZoom);
				addAddressItems(list, fullList, streets);

				// One hit can produce several items, one per geoid, or none if its geolib is
				// unknown, so this count can differ from list.size().
				int adjacentPairs = fullList.size();
				resultZoom = resultZoom * 2 + 4;

				if (adjacentPairs >= maxAnswers && adjacentPairs >= list.size() ||
						attempts >= 2)
					break;
			}
		}
		if (loader != null) {
			// Point addresses are queried once for each partition that collectMatches selects from
			// the root. They are appended after the road items.
			ArrayList<GeoPartition> mparts = new ArrayList<>();
			query.partition.rootPartition.collectMatches(query, mparts);
			for (GeoPartition mpart : mparts)
				loader.queryNearby(x, y, radius, maxAnswers, mpart, query, fullList);
		}
		
		itemIndex = new HashMap<>();
		// isChain false resolves parents and applies chain data but leaves ranks as they are.
		finishItems(fullList, false);
		
		short lang = query.languageId;
		try {
			for (AddressItem item : fullList) {
				// Items of typeCode 10000 are the labelled items built in addAddressItems, so
				// their parent's value is used. With a query language of 3, an item whose value is
				// 3 gains 2, and one whose value is 0 gains 1. With no query language, items with
				// 0 lose 1.
				AddressItem pitem = item.typeCode == 10000 ? item.parent : item;
				short ilang = pitem.getType();
				if (lang != 0) {
                    if (ilang == lang) item.confidence += 2;
                    // boost default
                    if (ilang == 0) item.confidence++;
                }
                else if (ilang == 0) item.confidence--;
			}
		}
		catch (Exception e) {
			// A failure only logs a warning; items already adjusted keep their change, and the
			// search continues.
			log.warn("Boosting reverse priority based on language failed.", e);
		}

		Collections.sort(fullList);
		// Alias chains are resolved only after sorting, so the order reflects confidence before
		// resolution.
		resolveChains(fullList, query.languageId);
		
		for (AddressItem item : fullList)
			item.normalizeCase();
		return fullList;
	}

	/**
	 * Turns nearest-road hits into address items. The hit key selects the partition by geolib,
	 * attribute is the address id, and pointIndex scaled by 1/10000 is the number passed to
	 * findGeoIds.
	 */
	private void addAddressItems(@NonNull Collection<GeoSearchIndex.SearchHit> list, @NonNull ArrayList<AddressItem> result,
				@NonNull HouseNumberMatcher streets) throws RaveException {
		for (GeoSearchIndex.SearchHit hit : list) {
			int geolibId = hit.key;
			int addrId = hit.attribute;
			// For example, pointIndex 125000 gives 12.5.
			double num = hit.pointIndex / 10000.0;
			boolean complete = hit.exact;

			GeoPartition part = null;
			// Partitions are scanned linearly, and the first one with a matching geolib wins.
			for (GeoPartition scan : query.partition.partitions) 
				if (scan.geolib == geolibId) {
					part = scan;
					break;
				}
			if (part == null) {
				log.trace("Geolib not found: " + geolibId);
				continue;
			}

			// one address id may correspond to several geoids
			ArrayList<GeoIdMatch> geoids = streets.findGeoIds(addrId, num, complete, part.name);
			if (geoids.size() == 0) log.trace("Address item not found: " + addrId); 
			for (GeoIdMatch gmatch : geoids) {
				String matchName = gmatch.label;
				AddressItem baseItem = part.findCandidate(gmatch.segmentId, query);
				AddressItem item;
				// A labelled match becomes a new item of typeCode 10000 under baseItem, with its
				// id, combined score and partition; otherwise baseItem itself is used.
				if (matchName != null) {
					item = new AddressItem(0, matchName, null, baseItem.itemId, 
										   baseItem.combinedScore(), (short)0x3FFF);
					item.setParent(baseItem);
					item.typeCode = 10000;
					item.partition = baseItem.partition;
				}
				else
					item = baseItem;

				// Base score falls with distance: distance 0 gives 10, distance 0.9 gives 1. The
				// 0.1 offset keeps a zero distance from dividing by zero.
				item.setBaseScore((float)(1/(hit.distance + 0.1)));

				item.setLocation(hit.x, hit.y, null);
				result.add(item);
			}
		}
	}

	@NonNull
	private ArrayList<AddressItem> searchFields() throws Exception {
		long stime = System.currentTimeMillis();
		// This snapshot lets the trace logs report how many database accesses this search made.
		int queryCount = ElementQuery.queryCount;

		// One set of partial prefixes is shared through the whole partition recursion.
		matchField(query.partition.rootPartition, new HashSet<String>());
		log.trace("N db accesses after first match: " + (ElementQuery.queryCount - queryCount));
		
		// Every field updates its minLevel before any trimming; makeChains later takes the minimum
		// of these.
		for (StreetName filter : query.items)
			filter.updateMinLevel();
		
		for (StreetName filter : query.items) {
			ArrayList<AddressItem> list = filter.items;
			if (list.size() > 0) {
				// matchField leaves each list sorted. maxScore is capped just under 0.8. Above 800
				// items, the first 800 are kept plus any following items whose score equals
				// maxScore.
				float maxScore = Math.min(list.get(0).combinedScore(), 0.79999995f);
				if (list.size() > 800) {
					int cutoff = 800;
					while (cutoff < list.size() && list.get(cutoff).combinedScore() == maxScore)
						cutoff++;
					for (int i = list.size(); i > cutoff; i--)
						list.remove(i - 1);
				}
				// The tail below 80% of maxScore is dropped: a top score of 0.9 caps maxScore at
				// 0.79999995, giving a cutoff near 0.64. The first item scores at least maxScore,
				// so for non-negative scores the loop stops before emptying the list.
				float scoreCutoff = 0.8f*maxScore;
				while (list.get(list.size()-1).combinedScore() < scoreCutoff)
					list.remove(list.size()-1);
				log.trace("Items matching field " + filter.name + " cut off to " + list.size());
			}
		}
		
		
		long time1 = System.currentTimeMillis();
		log.trace("Got matching items in " + (time1 - stime));
		
		itemIndex = new HashMap<>();
		// When several fields share an item id, registerItem keeps one item per id.
		for (StreetName filter : query.items)
			for (AddressItem item : filter.items)
				registerItem(item);

		// Chains must be linked while the field lists still hold items, because collectChains
		// clears them.
		makeChains();
		long time2 = System.currentTimeMillis();
		log.trace("Connected chains in " + (time2 - time1));

		ArrayList<AddressItem> result = new ArrayList<>();
		collectChains(result);
		log.trace("N db accesses after making chains chains: " + (ElementQuery.queryCount - queryCount));

		addHouseNumbers(result);
		// maxAnswers 10 gives 15. maxAnswers 4 gives 6, raised to the floor of 10.
		int maxResults = Math.max(query.maxAnswers*3/2, 10);
		if (result.size() > maxResults)
			truncate(result, maxResults);
		// With isChain true, ranks are recomputed after parents are resolved, and trimChains
		// re-sorts on the new scores.
		finishItems(result, true);
		trimChains(result);

		long time3 = System.currentTimeMillis();
		log.trace("Added info in " + (time3 - time2));

		// House-number items get their road-based position before alias resolution, and added
		// parents are ranked last.
		addHouseNumberItems(result);
		resolveChains(result, query.languageId);
		
		for (AddressItem item : result)
			item.normalizeCase();
		addParentItems(result);

		log.trace("Handled query in " + (time3 - stime));
		log.trace("N db accesses: " + (ElementQuery.queryCount - queryCount));
		return result;
	}

	/**
	 * For each item with an ancestor from its own query field, the nearest ancestor with a street
	 * name is appended if absent. The loop re-reads size, so appended parents are visited too. If
	 * any rank changed or a parent was added, the list is trimmed and cut to maxAnswers.
	 */
	private void addParentItems(ArrayList<AddressItem> result) {
		boolean extended = false;
		for (int i = 0; i < result.size(); i++) {
			AddressItem item = result.get(i);
			float old = item.combinedBaseScore();
			RankCalculator.computeRank(item, query);
			extended |= (old != item.combinedBaseScore());

			StreetName filter = item.streetName;
			boolean looksOk = false;
			if (filter != null) {
				for (AddressItem parent = item.parent; parent != null; parent = parent.parent)
					if (parent.streetName == filter) {
						looksOk = true;
						break;
					}
			}
			if (!looksOk) continue;

			AddressItem parent = item.parent;
			while (parent != null && !parent.hasStreetName()) parent = parent.parent;
			if (parent == null) continue;

			boolean contained = false;
			// Presence is tested by identity, not by item id.
			for (AddressItem litem : result)
				if (litem == parent) {
					contained = true;
					break;
				}
			if (!contained) {
				RankCalculator.computeRank(parent, query);
				result.add(parent);
				extended = true;
			}
		}
		if (extended) {
			trimChains(result);
			truncate(result, query.maxAnswers);
		}
	}

	/**
	 * Inserts first, then restores the previous item if it should win: a higher score, or an equal
	 * score where the previous item is not an alias and the new one is.
	 */
	private void registerItem(AddressItem item) {
		AddressItem prev = itemIndex.put(item.itemId, item);
		if (prev != null)
			if (prev.combinedScore() > item.combinedScore() || 
					prev.combinedScore() == item.combinedScore() && !prev.isAlias() && item.isAlias())
				itemIndex.put(prev.itemId, prev);
	}

	/**
	 * Handles only items of typeCode 4110 that have a number. The number is their field's prefix,
	 * or in strict mode a neighbouring field matching numberPattern. Point addresses are tried
	 * before the road network.
	 */
	private void addHouseNumbers(@NonNull ArrayList<AddressItem> result) throws RaveException {
		HouseNumberMatcher streets = query.partition.roadNetwork;
		PointQuery points = query.partition.pointAddresses;
		boolean replaced = false;

		ArrayList<AddressItem> named = new ArrayList<>();
		for (int i = 0; i < result.size(); i++) {
			AddressItem item = result.get(i);
			if (item.typeCode != 4110) continue;

			String streetNum = null;
			if (item.streetName != null) {
				streetNum = item.streetName.prefix;
				if (query.strictMatch && streetNum == null) {
					// no number in this field: use a neighbouring field that looks like a number
					int next = item.streetName.kind + item.matchType + 1;
					if (query.items.size() > next && query.items.get(next).name.matches(query.partition.numberPattern))
						streetNum = query.items.get(next).name;
					else if ((next = item.streetName.kind - 1) >= 0 &&
							query.items.get(next).name.matches(query.partition.numberPattern)) 
						streetNum = query.items.get(next).name;
				}
			}

			if (streetNum == null) continue;
			
			replaced = true;
			boolean replacedByPoint = false;
			if (points != null) {
				named.clear();
				// The boolean result decides whether the best point address takes the item's slot.
				replacedByPoint = points.queryByItemId(streetNum, streetNum + '%', item.itemId, 
									item.partition, query, named);
				
				// nothing found: retry with the last character as a wildcard
				if (streetNum.length() > 1 && named.size() == 0) {
					// "12a" becomes "12_%". replacedByPoint is forced false, so these results are
					// added only as children, and the road matcher still runs.
					points.queryByItemId(streetNum, streetNum.substring(0, streetNum.length() - 1) + "_%",
							item.itemId, item.partition, query, named);
					replacedByPoint = false;
				}
				
				if (named.size() > 0) {
					int k = 0;
					// The best point address takes slot i with the original item as parent, and
					// the rest are appended as children. Appended items are later visited by this
					// loop like any other item.
					if (replacedByPoint) { // replace the existing result
						AddressItem best = named.get(0);
						result.set(i, best);
						best.setParent(item);
						k = 1;
						RankCalculator.computeRank(best, query);
					}
				
					for (; k < named.size(); k++) {
						AddressItem child = named.get(k);
						result.add(child);
						child.setParent(item);
						RankCalculator.computeRank(child, query);
					}
				}
			}
			
			// A road match replaces slot i with a HouseNumberItem at the street item's location.
			// Its exact position is set in addHouseNumberItems.
			if (!replacedByPoint && streets != null) {
				HouseNumberCandidate candidate = streets.matchHouseNumber(item.itemId, streetNum, item.partition.name);
				if (candidate != null) {
					AddressItem addrItem = new HouseNumberItem(candidate, item, (short)10000);
					addrItem.setLocation(item.longitude, item.latitude, query);
					RankCalculator.computeRank(addrItem, query);
					result.set(i, addrItem);
					log.trace("Added house number item " + addrItem.name + " for chain " + item.name + 
							" with " + addrItem.combinedScore());
				}
			}
		}
		// Scores may have changed, so the list is re-sorted and trimmed.
		if (replaced)
			trimChains(result);
	}

	/**
	 * For each HouseNumberItem, the road geometry is loaded by groupId and geolib, applyOffset is
	 * applied, and the candidate's point becomes the location. On any RuntimeException, including
	 * a missing road, the item keeps the street location. The list is re-trimmed only when the
	 * query has coordinates.
	 */
	private void addHouseNumberItems(@NonNull ArrayList<AddressItem> result) throws RaveException {
		HouseNumberMatcher streets = query.partition.roadNetwork;
		if (streets == null) return;
		
		boolean changed = false;
		for (AddressItem item0 : result) {
			if (!(item0 instanceof HouseNumberItem)) continue;
			
			try {
				HouseNumberItem item = (HouseNumberItem) item0;
				HouseNumberCandidate candidate = item.addressMatch;
				int geolib = item0.partition.geolib;

				GeoObject geo = streets.params.getObject2(candidate.groupId, geolib);
				if (geo == null) 
					throw new RuntimeException("Road not found with specified id, geocoding database is probably inconsistent."); 
			
				PointArray addrLine = new PointArray();
				geo.lineGeometry(addrLine);
				streets.applyOffset(addrLine, streets.params.getXFactor(), streets.params.getYFactor(), candidate);
                item.setLocation(item.addressMatch.pointX, item.addressMatch.pointY, query);
                item.addressMatch = null;
			}
			catch (RuntimeException e) {
				log.warn("Returning approximate coordinate. " + e.getMessage());
				// return approximate location
			}
			// This is set even when the position lookup failed.
			changed = true;
		}
		if (changed && query.hasCoordinates())
			trimChains(result);
	}
	
	// Matches every query field in the partition, then descends into the child partitions
	// that may contain matches.
	private void matchField(@NonNull GeoPartition partition, @NonNull HashSet<String> partialPrefixes) throws RaveException {
		for (StreetName filter : query.items) {
			ArrayList<AddressItem> list = filter.items;
			int cutOff = list.size();
			String prefix = partition.splitPrefix(filter.name);
			// New matches are appended after cutOff, so earlier partitions' items stay in the
			// list.
			partition.memoryIndex.searchByPrefix(prefix, filter, query, list);
			partition.aliasIndex.searchByPrefix(prefix, filter, query, list);

			GeoPartition.logger.trace((list.size() - cutOff) + " items matched " + filter.name + " in " + partition.name);
			if (list.size() == cutOff) continue;

			float bonus = 0;
			if (query.hasCoordinates() && GeoMath.intersects(query.coordX, query.coordY, 
						partition.bounds[0], partition.bounds[1], partition.bounds[2], partition.bounds[3]))
				bonus = 0.02f;
			for (int i = cutOff; i < list.size(); i++) {
				AddressItem item = list.get(i);
				item.partition = partition; 
				item.textScore += bonus;
			}
			// The sort and the threshold cover the whole list, so items from earlier partitions
			// can also be trimmed. A top score of 0.9 with match weight 0.8 gives a threshold of
			// 0.72.
			Collections.sort(list);

			float threshold = list.get(0).combinedScore();
			threshold *= query.getMatchWeight();
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).combinedScore() < threshold) {
					for (int j = list.size() - 1; j >= i; j--)
						list.remove(j);
					GeoPartition.logger.trace("Elements matching trimmed to " + (list.size() - cutOff));
					break;
				} 
		}
		
		if (partition.children.size() > 0) {
			// Sub-partition words are gathered only when the query has more than one field.
			if (query.items.size() > 1)
				collectWords(partition, partialPrefixes);
			if (query.partition.partitionFilter != null)
				partialPrefixes.retainAll(query.partition.partitionFilter);
				
			for (int i = 0, size = partition.children.size(); i < size; i++) {
				GeoPartition child = partition.getChild(i);
				boolean excluded = query.partition.partitionFilter != null && 
						!query.partition.partitionFilter.contains(child.name);
				boolean matches = false;
						
				if (!excluded && query.hasCoordinates()) {
					// mx is the radius in degrees of latitude; the longitude half-width is divided
					// by the cosine of the query latitude, as a degree of longitude is shorter there.
					double mx = query.partition.lengthUnits.fromMeters(query.searchRadius);
					double my = mx / query.partition.lengthUnits.latitudeCosine(query.coordY);
					// The box is ordered min x, min y, max x, max y around the query point.
					double[] box = { query.coordX - my, query.coordY - mx, query.coordX + my, query.coordY + mx };
					
					if (GeoMath.intersectsBox(box, child.bounds))
						matches = true;
				}
					
				// A child is searched when it is not excluded and either the box hits it, it is a
				// leaf under deepSearch, or its tree holds a collected prefix.
				if (!excluded && (matches || query.deepSearch && child.children.size() == 0 || child.hasNameInTree(partialPrefixes)))
					matchField(child, partialPrefixes);
			}
		}
	}
	
	/**
	 * For each field, items in this partition scoring at least max(0.92 times the top score, 0.72)
	 * add words from subpartIndex: a top score of 0.9 gives 0.828, while 0.7 gives 0.72. The loop
	 * relies on sorted lists and stops at the first lower score.
	 */
	private void collectWords(@NonNull GeoPartition partition, @NonNull HashSet<String> res) throws RaveException {
		for (StreetName item : query.items) {
			int cutCount = item.items.size();
			if (cutCount == 0) continue;
			float cutoff = Math.max(0.92f * item.items.get(0).combinedScore(), 0.72f);
			for (int i = 0; i < cutCount; i++) {
				if (item.items.get(i).combinedScore() < cutoff) break;
				AddressItem chain = item.items.get(i);
				if (chain.partition != partition || partition.subpartIndex == null) continue;
				
				SubPartitionTable index = partition.subpartIndex;
				index.ensureLoaded();
				for (int row = index.index.findRow(chain.itemId); 
					(row = index.index.nextMatch(row, chain.itemId, -1)) != -1;) {
					int s = index.index.getValue(row, 1);
					StringBuilder str = new StringBuilder(4);
					CharBits bits = index.index.lookups[1];
					// Each shift and mask pair extracts one character code from column 1, and zero
					// codes are skipped.
					for (int j = 0; j < bits.shifts.length; j++) {
						int code = (s >> bits.shifts[j]) & bits.masks[j];
						if (code != 0) str.append((char)code);
					}
					res.add(str.toString());
				}
			}
		}
	}

    private void resolveChains(ArrayList<AddressItem> result, short language) throws RaveException {
		// Walking backwards lets a null result be removed without shifting items not yet visited.
		for (int i = result.size() - 1; i >= 0; i--) {
			AddressItem item = result.get(i);
			item = resolveChain(item, null, query.resolveFormatter(item.partition), language);
			if (item == null)
				result.remove(i);
			else
				result.set(i, item);
		}
	}

	/**
	 * True when the chain's parent or the next item toward the leaf has the same id and is not an
	 * alias.
	 */
	private static boolean hasSameParent(@NonNull AddressItem chain, @Nullable AddressItem afterChain) {
		AddressItem alias = chain.parent;
		if (alias != null && alias.itemId == chain.itemId && !alias.isAlias())
			return true;
		return (afterChain != null && afterChain.itemId == chain.itemId && !afterChain.isAlias());
	}

    /**
     * Like hasSameParent, but needs a same-id alias whose flags overlap the lookup flags. When
     * 0x400 is set, its low nine flag bits must also equal the language.
     */
    private static boolean matchesFlags(@NonNull AddressItem chain, @Nullable AddressItem afterChain, short flags, short language) {
		AddressItem alias = chain.parent;
		if (alias != null && alias.itemId == chain.itemId && alias.isAlias() && (alias.flags & flags) != 0) {
			if ((flags & 0x400) == 0 || (short)(alias.flags & 0x01FF) == language)
				return true;
		}
		return afterChain != null && afterChain.itemId == chain.itemId && afterChain.isAlias() &&
			   (afterChain.flags & flags) != 0 && ((flags & 0x400) == 0 ||
			   (short)(afterChain.flags & 0x01FF) == language);
	}

	/**
	 * Walks up the parent chain recursively, passing the current item as afterChain. Aliases
	 * flagged 0x1000 resolve to their target with text score 1. Unless flags are 1 or the item was
	 * already handled, a substitute is inserted above the item; the substitute gets matchLevel 2
	 * and the item 1, so they are not substituted again. Returns the possibly replaced head.
	 */
	private AddressItem resolveChain(@Nullable AddressItem chain, @Nullable AddressItem afterChain, 
			@NonNull AddressStringFormatter formatter, short language) throws RaveException {
		if (chain == null)
			return null;

		chain = chain.chooseVariant(language, query);
		short flags = formatter.lookupFlags(chain.typeCode, chain.flags);
		if (chain.isAlias() && (chain.flags & 0x1000) != 0 && !hasSameParent(chain, afterChain)) {
			chain = chain.resolveAlias(query);
			chain.textScore = 1;
		}

		// the item whose parent chain is resolved next
		AddressItem tail = chain;
		if (flags != 1 && chain.matchLevel == 0) {
			AddressItem subst =	null;
			if ((flags & 2) != 0 && chain.isAlias() && 
				!hasSameParent(chain, afterChain))
				subst = chain.resolveAlias(query); 
				
			if (flags != 2 && !matchesFlags(chain, afterChain, flags, language))
				subst = chain.findAliasItem((short)(flags & 0xFE00), language, query);
			
			if (subst != null && subst != chain) {
				subst = subst.chooseVariant(language, query);
				subst.matchLevel = 2;
				chain.matchLevel = 1;
				subst.setParent(chain.parent);
				chain.setParent(subst);
				tail = subst;
			}
		}
		tail.setParent(resolveChain(tail.parent, tail, formatter, language));
		return chain;
	}

	/**
	 * Removes from the end; a count at or above the size leaves the list unchanged.
	 */
	private static void truncate(@NonNull ArrayList<?> result, int count) {
		for (int i = result.size() - 1; i >= count; i--)
			result.remove(i);
	}

	private void makeChains() throws RaveException {
		int count = query.items.size();
		// With a single field there is nothing to link across fields.
		if (count <= 1) return;
		
        int loops = 0, levelLimit = Integer.MAX_VALUE;
        for (StreetName filter : query.items)
        	levelLimit = Math.min(levelLimit, filter.minLevel);

        StreetName first;
		for (int streetIndex = 0; streetIndex < count;) {
			first = query.items.get(streetIndex);
			// Each field's count is a cursor through its items. When the cursor is exhausted, the
			// next field is taken.
			AddressItem chain = (first.count >= first.items.size()) ? null : first.items.get(first.count++);
			if (chain == null) {
				streetIndex++;
				continue;
			}
			// Items without a parent id, or already linked, are skipped.
			if (chain.parentId == 0 || chain.parent != null) continue;
			do {
				loops++;

				// look in the other fields for the best-scoring item with the same id and another base
                AddressItem bestParent = null;
                float bestScore = -1;
				for (StreetName scanFilter : query.items) {
				    if (scanFilter == chain.streetName) continue;
				    AddressItem candidate = scanFilter.findItem(chain.itemId, chain.idLevel(), chain.partition);
				    if (candidate == null || candidate.aliasId == chain.aliasId) continue;
				    if (candidate.combinedScore() > bestScore || (bestParent != null && 
				            bestParent.streetName == chain.streetName)) { 
				        bestParent = candidate;
                        bestScore = candidate.combinedScore();
                    }
				}
                // A candidate that already has a parent is attached unless the chain is among its
                // ancestors, which would form a cycle.
                if (bestParent != null && bestParent.parent != null) {
                    if (!bestParent.hasAncestor(chain)) {
				        chain.setParent(bestParent);
				        break;
                    }
				    bestParent = null;
				}

				// Below the level limit, the chain is linked to the candidate, possibly null, and
				// linking stops.
				if (chain.parentLevel() < levelLimit) {
					chain.setParent(bestParent);
					break;
				}
				
				AddressItem parent = itemIndex.get(chain.parentId);
				// An indexed parent outside this partition's ancestry is replaced by the
				// best-scoring field item with the parent id one level up, which may be null.
				if (parent != null && !chain.partition.hasAncestor(parent.partition)) {
                    AddressItem bestAncestor = null;
                    float ancestorScore = -1;
                    for (StreetName scanFilter : query.items) {               
                        AddressItem candidate = scanFilter.findItem(
                                chain.parentId, chain.idLevel()-1, chain.partition);
                        if (candidate == null) continue;
                        if (candidate.combinedScore() > ancestorScore || (bestAncestor != null && 
                                bestAncestor.streetName == chain.streetName)) { 
                            bestAncestor = candidate;
                            ancestorScore = candidate.combinedScore();
                        }
                    }
                    parent = bestAncestor;
				}
				
				
				if (parent != null) {
					chain.setParent(parent);
				}
				else {
					try {
						// When loading from ancestor partitions fails, this chain is abandoned
						// after logging.
						chain.parent = chain.partition.findInAncestors(chain.parentId, query);
					}
					catch (Exception e) {
						log.error("Error in GC database, scheme " + query.partition.name + 
							", failed to load parent to " + chain.itemId + " in " + chain.partition.name, e);
						break;
					}
					registerItem(chain.parent);
				}

				// insert the candidate found above between the chain and its parent,
				// then continue with the original parent
				AddressItem item = chain;
                chain = chain.parent;
				if (bestParent != null) {
                    bestParent.setParent(item.parent);
                    item.setParent(bestParent);
                }
				assert chain != null;
			}
			while (chain.parentLevel() >= levelLimit);
		}
		
		log.trace("Looping " + loops + " times in makeChains");
	}

	private void collectChains(@NonNull ArrayList<AddressItem> result) throws RaveException {
		for (StreetName filter : query.items) {
			// Strict queries need a rank above 0.38 instead of 0.3. Each field's list is emptied
			// once collected.
			float threshold = query.strictMatch ? 0.38f : 0.3f;
			for (AddressItem item : filter.items)
				if (RankCalculator.computeRank(item, query) > threshold)
					result.add(item);
			filter.items.clear();
		}
		
		log.trace(result.size() + " chains found ");
		trimChains(result);
		for (AddressItem item : result) {
			item.applyToNamedChain(query);
			RankCalculator.computeRank(item, query);
		}
		// applyToNamedChain changes ranks, so the list is sorted and trimmed again.
		trimChains(result);
	}

	/**
	 * Sorts, then keeps everything up to the last item within the first max(4*maxAnswers, 50) that
	 * beats the threshold. It then extends while scores reach thresh2. A non-exact top of 0.9 with
	 * weight 0.8 gives a thresh2 of 0.79999995 and a threshold near 0.64. An exact top with a base
	 * score above 0.999 uses 0.999 of its score instead.
	 */
	private void trimChains(@NonNull ArrayList<AddressItem> result) {
		if (result.size() == 0) return;

		Collections.sort(result);

		float threshold = Math.min(result.get(0).combinedBaseScore(), 0.79999995f);
		if (threshold < 0.1f) threshold = 0.1f;

		float thresh2 = threshold;
		if (result.get(0).isExact() && result.get(0).baseScore > 0.999f)
			threshold = 0.999f * result.get(0).combinedBaseScore();
		else
			threshold *= query.getMatchWeight();

		int i = 0, n = Math.max(query.maxAnswers << 2, 50);
		for (int j = Math.min(result.size(), n) - 1; j >= 0; j--)
			if (result.get(j).combinedBaseScore() > threshold) {
				i = j + 1;
				break;
			}
		for (; i < result.size() && result.get(i).combinedBaseScore() >= thresh2; i++);
		truncate(result, i);
		log.trace("Chains matching trimmed to " + result.size());
	}

	/**
	 * resolveParents reads itemIndex, so the index must be built first. Ranks are recomputed only
	 * for chains.
	 */
	private void finishItems(@NonNull ArrayList<AddressItem> result, boolean isChain) 
			throws RaveException {
		for (AddressItem item : result) {
			item.resolveParents(itemIndex, query);
			item.applyToChain(query);
			if (isChain) RankCalculator.computeRank(item, query);
		}
	}
	
	/**
	 * A street item with a road-network house number. A match quality of 85 gives a score of 0.85.
	 * It takes typeCode 10000, flags 0, and the street's partition. addressMatch is cleared once
	 * addHouseNumberItems sets the position.
	 */
	static final class HouseNumberItem extends AddressItem {
		private HouseNumberCandidate addressMatch;

		public HouseNumberItem(@NonNull HouseNumberCandidate candidate, @NonNull AddressItem parent, short leafType) {
			super(0, candidate.matchedName, null, parent.getItemId(), candidate.matchQuality / 100f, (short)0);
			this.addressMatch = candidate;
			setTypeCode((short) 10000);
			setFlags((short) 0);
			setParent(parent);
			setPartition(parent.getPartition());
		}
	}
}
