/*
 * Organises geocoding partitions into a tree, each with a coordinate box, a minimum address level,
 * optional name normaliser and street prefix set, and lookup indexes built from a config node.
 * Partitions are built in config order, and each child attaches itself to a parent found by name
 * among those already built. A query first walks the tree to collect leaf partitions whose box
 * meets the search area. It then asks a partition, or the nearest ancestor covering the wanted
 * level, for candidates, and fills and scores them through applyMatch.
 */
package prirotor.server.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class GeoPartition {
	@NonNull
	final String name;
	GeoPartition parent;
	final ArrayList<GeoPartition> children;
	private int minLevel;
	ElementQuery memoryIndex;
	ElementQuery aliasIndex;
	SubPartitionTable subpartIndex;
	/**
	 * Box held as {xmin, ymin, xmax, ymax}, in the same order GeoMath.intersectsBox receives it in
	 * collectMatches.
	 */
	final double[] bounds;
	@Nullable
	private Set<String> prefixes;
	int geolib;
	@Nullable
	private final TransformChain normalizer;
	
	static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.GCPartition");
	
	public GeoPartition( ConfigNode nd, List<GeoPartition> partitions, ConnectionPool resources, 
				String indexDir, 
				Map<String, TransformChain> normalizers,
				Map<String, Set<String>> prefixSets, boolean twoLevel, boolean extraFields) throws Exception {
		children = new ArrayList<GeoPartition>();
		minLevel = 0;
		bounds = new double[4];
		geolib = 1;
		name = nd.getValue("name");
		geolib = nd.getValue("geolib", geolib);
		logger.trace("Initializing partition "+name);
		String normUrl = nd.getValue("normalizer",(String)null);
		normalizer = (normUrl==null) ? null : normalizers.get(normUrl); 
		if( normUrl!=null && !normUrl.isEmpty() && normalizer==null ) {
			logger.trace("No normalizer named "+normUrl+" configured.");
		}
		minLevel = nd.getValue("minLevel", minLevel);
		// A node without "xmin" is read with the "_xmin"/"_xmax" keys instead; any bound left
		// unset stays open at plus or minus Double.MAX_VALUE.
		boolean oldConfig = !nd.hasValue("xmin");
		bounds[0] = nd.getValue( oldConfig ? "_xmin" : "xmin", -Double.MAX_VALUE);
		bounds[1] = nd.getValue( "ymin", -Double.MAX_VALUE);
		bounds[2] = nd.getValue( oldConfig ? "_xmax" : "xmax", Double.MAX_VALUE);
		bounds[3] = nd.getValue( "ymax", Double.MAX_VALUE);
		
		boolean useMainIndex = nd.getValue("useMemoryIndex",true);
		
		// Prefix sets are shared by id: the first partition naming an id with a "prefixes" list
		// stores it, and later partitions with that id reuse the same set. Without a list, the
		// partition gets its own empty set, which is not stored.
		String prefixId = nd.getValue("prefixid");
		prefixes = prefixSets.get(prefixId);
		if( prefixes==null ) {
			prefixes = new HashSet<>();
			String[] pfx = nd.getValue("prefixes",(String[])null);
			if( pfx!=null ) {
				prefixes.addAll(Arrays.asList(pfx));
				prefixSets.put(prefixId, prefixes);
			}
		}
		
		String parentName = nd.getValue("parent",(String)null);
		if( parentName != null && !parentName.isEmpty() ) {
			// Only partitions earlier in the list are searched, so a parent declared later leaves
			// this one as a root with only a debug message.
			for( GeoPartition part : partitions ) {
				if( part.name.equals(parentName) ) {
					parent = part;
					parent.children.add(this);
					break;
				}
			}
			if( parent==null ) logger.debug("Parent partition "+parentName+" for "+name+"not found. Note, parents must be declared before children.");
		}
		
		if( useMainIndex ) {
			logger.trace("Using memory index.");
			memoryIndex = new IndexedGeocodingTable(resources, false, 
				indexDir+File.separator+("main_" + name + ".idx"), name, twoLevel, extraFields);
			aliasIndex = new IndexedGeocodingTable(resources, true, 
				indexDir+File.separator+("alias_"+name + ".idx"), name, twoLevel, extraFields);
		} else {
			logger.trace("Not using memory index.");
			memoryIndex = new ElementQuery(resources, true, name, extraFields);			
			aliasIndex = new ElementQuery(resources, false, name, extraFields);
		}
		// If the sub-partition table cannot be built, the exception is swallowed and subpartIndex
		// stays null.
		try {
			subpartIndex = new SubPartitionTable(resources,
					indexDir+File.separator+("subparts_"+name + ".idx"), name);
		} catch( Exception ex ) {
			
		}
		logger.trace("Partition "+name+" initialized.");
	}
	
	public final GeoPartition getChild( int index ) {
		return children.get(index);
	}
	
	/**
	 * The radius in meters is converted to the partition's length units, and the longitude
	 * half-width is divided by the latitude cosine. At a cosine of 0.5, a half-height of 0.01
	 * gives a half-width of 0.02. Only leaves whose boxes meet that area are added; inner nodes
	 * just recurse.
	 */
	public final void collectMatches(SearchParams query, ArrayList<GeoPartition> candidates) {
		GeoMath units = query.partition.lengthUnits;
		double qd = units.fromMeters(query.searchRadius);
		double dLat = qd, dLon = qd / units.latitudeCosine(query.coordY);
		double[] queryBoundingBox = new double[]{ query.coordX-dLon, query.coordY-dLat,
				query.coordX+dLon, query.coordY+dLat };
			
		if( !GeoMath.intersectsBox(queryBoundingBox, bounds)) return;
		if( children.size()==0 ) candidates.add(this);
		else {
			for( int pi = 0, pe = children.size(); pi<pe; pi++ ) {
				getChild(pi).collectMatches(query, candidates);
			}
		}
	}

	boolean hasNameInTree(Set<String> partitionNames) {
		if( partitionNames.contains(name) ) return true;
		for( GeoPartition part : children ) {
			if( part.hasNameInTree(partitionNames) ) return true;
		}
		return false;
	}
	
	/**
	 * Tries the longest leading word run first and moves the split left. With prefix "a", input "a
	 * b c" first tests "a b", then "a", and returns "b c|a". A leading space at index 0 ends the
	 * loop, and a prefix with nothing after it is not split.
	 */
	final String splitPrefix( String in ) {
		String norm = (normalizer==null) ? in : normalizer.apply(in);
		int p = norm.lastIndexOf(' ');
		while( p>0 ) {
			if( prefixes.contains(norm.substring(0,p)) && norm.length()>(p+1) ) {
				return norm.substring(p+1)+'|'+norm.substring(0,p);
			}
			p = norm.lastIndexOf(' ',p-1);
		}
		return norm;
	}
	
	/**
	 * Climbs from this partition through its parents to the first whose minLevel is at most the
	 * level of typeMask. The result records which partition served it.
	 */
	public final AddressItem findInAncestors( int typeMask, SearchParams query ) throws RaveException {
		for( GeoPartition partition=this; true; partition = partition.parent ) {
			if( partition.coversLevel(typeMask) ) {
				AddressItem candidate = partition.memoryIndex.getElement(typeMask, query);
				candidate.partition = partition;
				return candidate;
			}
		}
	}
	
	public final AddressItem findByRange(int type, short minimumNumber, short maximumNumber, SearchParams query) throws RaveException {
		AddressItem addr = aliasIndex.findAliasElement(type, minimumNumber, maximumNumber, query);
		if( addr == null ) return null;
		addr.partition = this;
		return addr;
	}
	
	private boolean coversLevel( int level ) {
		return AddressItem.levelOf(level)>=minLevel;
	}
	
	/**
	 * Alias candidates are filled from the alias index and others from the memory index. When the
	 * street name has a prefix, flag bits 0x4000 (alias) or 0x2000 (non-alias) can insert a
	 * resolved item between the candidate and its old parent, scored against that prefix.
	 */
	public final void applyMatch(AddressItem candidate, SearchParams query) throws RaveException {
		if( candidate.hasTypeCode() ) {
			return;					// Already has all attributes set
		}
		if( candidate.isAlias() ) {
			aliasIndex.fillElement(candidate, query);
		} else {
			memoryIndex.fillElement(candidate, query);
		}
		if( candidate.hasStreetName() ) {
			if( candidate.streetName.prefix!=null ) {
				if( candidate.isAlias() && (candidate.flags&0x4000)!=0 ) {
					AddressItem nonAgg = candidate.resolveAlias(query);
					if( nonAgg!=candidate ) {
						nonAgg.setParent(candidate.parent);
						candidate.setParent(nonAgg);
						nonAgg.textScore = RankCalculator.computeSimilarity(candidate.streetName.prefix, nonAgg.name, query); 
					}
				} 
				if(!candidate.isAlias() && (candidate.flags&0x2000)!=0) {
					AddressItem intersection = candidate.findAliasItem((short)0x2000, (short)0, query);
					if( intersection != candidate ) {
						intersection.setParent(candidate.parent);
						candidate.setParent(intersection);
						intersection.textScore = RankCalculator.computeSimilarity(candidate.streetName.prefix, intersection.name, query);
					}
				}
			}
			if( query.wordBased ) {
				computeScore(candidate, query);
			} else {
				candidate.computeTextScore(splitPrefix(candidate. streetName.name), candidate.name, query);
			}
		}
	}
	
	/**
	 * Appends ancestor street names to the prefixed name one level at a time while similarity does
	 * not drop. It stops below the partial weight, once the name is at most one character longer,
	 * or at the root. matchType is the number of levels appended, less one if the last append
	 * lowered the score.
	 */
	private void computeScore(final AddressItem candidate, final SearchParams query) {
		int rdepth = 0;
		String streetName = candidate.name;
		String prefixedName = splitPrefix(candidate.streetName.name);
		StreetName ancestorIter = candidate.streetName;
		float score;
		float maxScore = 0; 	// Already meet criteria at level one, why check any less?
		while( (score = RankCalculator.computeSimilarity(prefixedName, streetName, query))>=maxScore ) {
			maxScore = score;
			if( score<query.getPartialWeight() || streetName.length() <= (prefixedName.length()+1) || ancestorIter.parent==null ) {
				break;
			}
			ancestorIter = ancestorIter.parent;
			prefixedName += ' ' + ancestorIter.name;
			rdepth++;
		}
		if( score < maxScore ) rdepth--;
		candidate.textScore = maxScore; 
		candidate.matchType = (byte)rdepth;
	}
	
	@NonNull
	public final AddressItem findCandidate( int typeMask, SearchParams query ) throws RaveException {
		for( GeoPartition partition=this; true; partition = partition.parent ) {
			if( partition.coversLevel(typeMask) ) {
				AddressItem candidate = partition.memoryIndex.findById(typeMask, query);
				candidate.partition = partition;
				return candidate;
			}
		}
	}

	/**
	 * Counts this partition itself as its own ancestor.
	 */
	public final boolean hasAncestor(GeoPartition other) {
		return (this == other) || ((parent != null) && parent.hasAncestor(other));
	}
}
