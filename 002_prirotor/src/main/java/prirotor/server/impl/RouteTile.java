/*
 * Builds one tile of a road routing graph as parallel arrays. Per link it holds end nodes, length,
 * speed, names, access bits and classes; per node it holds coordinates, a slice of nodeLinks and a
 * connection state. The constructor reads nodes, links and link attributes from three GeoIterators
 * in counting and filling passes. Tiles are joined by pairing border nodes, either eagerly through
 * connectAtX, connectAtY and tryConnectNeighbours, or lazily through resolveNeighbour and the
 * shared RouteGraphTiles context. aggregateLinks then merges simple chains, skipping restricted
 * links, and keeps maps that writeLinks uses to expand an aggregate back into its original links.
 */
package prirotor.server.impl;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;

public final class RouteTile implements Bounded
{
	static final Logger logger = LogManager.getLogger("prirotor.server.routemodule.RouteTile");

	/**
	 * Coordinate-to-length factors used by computeLength. The constructor replaces these defaults
	 * with the context's values and, for degree coordinates, with metre factors.
	 */
	private double xScale = 1.5555539999999999, yScale = 2.22222;
	
	/**
	 * Packed identifier: getTileKey reads its index part, and loadTurnRestrictions may read its
	 * offset part, both through Cluster2.
	 */
	final long tileId;
	/**
	 * Set from the packed id of a link's lower-resolution version while the constructor fills
	 * lowerResLevels; the last such link decides the value.
	 */
	int tileLevel;
	
	int refCount = 0;
	Object userData = null;
	final RouteGraphTiles context;
	
	
	/**
	 * All per-link arrays below are parallel and indexed by link number. Start and end hold
	 * zero-based indices into the node arrays.
	 */
	short[] startNodes;
	short[] endNodes;
	/**
	 * Allocated only when the context's level is not the last configured level. When null,
	 * aggregateLinks also leaves the side-level arrays null.
	 */
	short[] lowerResLevels;
	/**
	 * Filled by aggregateLinks with the lower-resolution values of an aggregate's first and last
	 * member, negated when that member runs against the aggregate's direction.
	 */
	short[] startSideLevels;
	short[] endSideLevels;
	/**
	 * Rounded lengths from computeLength, in whatever units xScale and yScale produce.
	 */
	int[] lengths;
	/**
	 * Mapped speed divided by 3.6 and rounded, raised to 1 when that gives 0, for every link that
	 * received an attribute record.
	 */
	byte[] speeds;
	String[] names;
	String[] routeNumbers;
	/**
	 * Per-direction class of each link. The side touching a node where two links share an id is
	 * raised to at least 16 by setClassOnConnectedLink.
	 */
	byte[] forwardClass, backwardClass;
	/**
	 * Bit j holds the access value of transportation type j in that direction, ANDed with
	 * transportationMask for some travel values.
	 */
	byte[] forwardFlags, backwardFlags;
	/**
	 * Head of each link's restriction list; see linkTurnRestriction for how the list is shaped.
	 */
	TurnRestriction[] turnRestrictions;
	int[] linkIds;
	byte[] roadClasses;
	byte[] linkTypes;
	/**
	 * Null before aggregateLinks. Afterwards it maps each pre-aggregation link index to the
	 * aggregated link containing it, which writeLinks and mapNodeIndex rely on.
	 */
	short[] nodeLinkMap;
	/**
	 * Position of each pre-aggregation link along its aggregate, in ten-thousandths of the
	 * aggregate's length.
	 */
	short[] nodeLinkOrder;
	/**
	 * True when the pre-aggregation link runs start to end in its aggregate's direction.
	 */
	boolean[] directional;
	
	/**
	 * Exclusive end offsets into nodeLinks: node i's links sit from nodeOffsets[i-1] (0 for node
	 * 0) up to nodeOffsets[i]. For link counts 2, 3 and 1 the offsets are 2, 5 and 6.
	 */
	short[] nodeOffsets;
	/**
	 * Link indices grouped per node. Each link appears once in its start node's slice and once in
	 * its end node's slice.
	 */
	short[] nodeLinks;
	
	int[] nodeX, nodeY;
	// -1: administrative border node, -2: inside node, -3: link candidate,
	// otherwise the index of the connected node in the neighbour tile
	short[] nodeState;
	/**
	 * Tile holding the paired node when nodeState holds a partner index; otherwise null.
	 */
	RouteTile[] neighbours;
	
	/**
	 * Receives the node map from aggregateLinks: old node index to new index, with -1 for removed
	 * nodes.
	 */
	private short[] linkIndexMap;
	
	/**
	 * Cloned in the constructor so that later changes to the caller's arrays do not move the tile.
	 */
	final int[] minBounds, maxBounds;
	
	@Override
	public final int[] getMin()
	{
		return this.minBounds;
	}
	
	@Override
	public final int[] getMax()
	{
		return this.maxBounds;
	}

	
	@SuppressWarnings("deprecation")
	RouteTile(GeoIterator nodeIt, GeoIterator linkIt, GeoIterator attrIt, int[] min, int[] max, long tileId, RouteGraphTiles context) throws RaveException
	{
		this.context = context;
		this.tileId = tileId;
		
		this.minBounds = min.clone();
		this.maxBounds = max.clone();
		
		xScale = context.xScale;
		yScale = context.yScale;

		// coordinates in degrees: scale to metres
		if (this.context.lengthUnit == 1)
		{
			// Roughly 111111 metres per degree of latitude. A degree of x shrinks by cos of the
			// latitude taken at minimum y: at 60 degrees cos is 0.5, so a degree of x counts
			// 55555.5 metres times the context factor.
			yScale *= 111111;
			
			double yMid = this.minBounds[1] * this.context.yScale;
			double latCorr = Math.cos(yMid * Math.PI / 180.0);
			xScale *= 111111*latCorr;
		}
		
		
		// The first node pass only counts; reset rewinds the iterator so the filling pass below
		// can read it again.
		GeoObject nodeObj = nodeIt.createGeoObject();
		int nodeCnt = 0;
		while (nodeIt.next(nodeObj))
			nodeCnt++;
		nodeIt.reset();
		
		this.nodeOffsets = new short[nodeCnt];
		for (int i = 0; i < nodeCnt; i++)
			this.nodeOffsets[i] = 0;
		this.nodeX = new int[nodeCnt];
		this.nodeY = new int[nodeCnt];
		this.nodeState = new short[nodeCnt];
		this.neighbours = new RouteTile[nodeCnt];
		

		// Counts link ends per node. Node ids in the data are one-based, hence the -1.
		short startNode = linkIt.getClassObject().getAttributeId("startNode");
		short endNode = linkIt.getClassObject().getAttributeId("endNode");
		int linkCnt = 0;
		GeoObject tempObj = linkIt.createGeoObject();
		while (linkIt.next(tempObj))
		{
			linkCnt++;
			
			this.nodeOffsets[tempObj.getInt(startNode) - 1] += 1;
			this.nodeOffsets[tempObj.getInt(endNode) - 1] += 1;
		}
		linkIt.reset();
		int nodeLinkCount = 0;
		// Prefix sum turns the counts into exclusive end offsets, e.g. counts 2, 3 and 1 become 2,
		// 5 and 6.
		for (int i = 0; i < nodeCnt; i++)
		{
			nodeLinkCount += this.nodeOffsets[i];
			this.nodeOffsets[i] = (short)nodeLinkCount;
		}
		
		this.startNodes = new short[linkCnt];
		this.endNodes = new short[linkCnt];
		this.lengths = new int[linkCnt];
		this.speeds = new byte[linkCnt];
		this.forwardFlags = new byte[linkCnt];
		this.backwardFlags = new byte[linkCnt];
		this.forwardClass = new byte[linkCnt];
		this.backwardClass = new byte[linkCnt];
		this.names = new String[linkCnt];
		this.routeNumbers = new String[linkCnt];
		this.linkIds = new int[linkCnt];
		this.roadClasses = new byte[linkCnt];
		this.linkTypes = new byte[linkCnt];
		this.turnRestrictions = new TurnRestriction[linkCnt];
		if (this.context.level != this.context.settings.levels.size() - 1)
			this.lowerResLevels = new short[linkCnt];
		this.nodeLinks = new short[nodeLinkCount];

		final RoutingScheme settings = this.context.settings;
		
		// A value of -1 marks a free slot, so addLinkToNode can find the next empty place in a
		// node's slice.
		for (int i = 0; i < this.nodeLinks.length; i++)
			this.nodeLinks[i] = -1;
		
		short xIdx = nodeIt.getClassObject().getAttributeId("coordinate");
		// The y value is read from the attribute directly after the coordinate attribute.
		short yIdx = (short)(xIdx + 1);
		short inModule = nodeIt.getClassObject().getAttributeId("administrative");
		
		int nodeIdx = 0;
		while (nodeIt.next(nodeObj))
		{
			this.nodeX[nodeIdx] = nodeObj.getInt(xIdx);
			this.nodeY[nodeIdx] = nodeObj.getInt(yIdx);
			// Nodes start as inside (-2) or administrative border (-1). Library-border markers
			// below may turn inside nodes into link candidates (-3).
			this.nodeState[nodeIdx] = -2;
			if (nodeObj.getBoolean(inModule))
				this.nodeState[nodeIdx] = -1;
			nodeIdx++;
		}
		
		int linkIdx = 0;
		PointArray ptArray = new PointArray();
		tempObj = linkIt.createGeoObject();
		// The attribute pass below addresses links by one-based index, so link numbering follows
		// the order of this pass.
		while (linkIt.next(tempObj))
		{
			this.startNodes[linkIdx] = (short)(tempObj.getInt(startNode) - 1);
			this.endNodes[linkIdx] = (short)(tempObj.getInt(endNode) - 1);
			addLinkToNode(this.startNodes[linkIdx], (short)linkIdx);
			addLinkToNode(this.endNodes[linkIdx], (short)linkIdx);
			
			tempObj.lineGeometry(ptArray);
			this.lengths[linkIdx] = computeLength(ptArray);
			this.speeds[linkIdx] = 0;
			
			if (this.lowerResLevels != null)
			{
				// Steps tempObj down through coarser versions, one level at a time, until none
				// exists or the level count is reached. Only a version that still exists has its
				// packed id recorded.
				int level = attrIt.getLevel() + 1;
				boolean lowerResExists = tempObj.getLowerResVersion(tempObj);
				while (lowerResExists && level < this.context.levelCount)
				{
					lowerResExists = tempObj.getLowerResVersion(tempObj);
					level++;
				}
				
				if (lowerResExists)
				{
					long objId = tempObj.getId();
					this.tileLevel = Cluster2.unpackOffset(objId);
					this.lowerResLevels[linkIdx] = (short)Cluster2.unpackSize(objId);
				}
			}
			
			linkIdx++;
		}
		
		
		// The link attribute holds the one-based link index. When the boolean attribute right
		// after it is set, forward and backward values are swapped below.
		short dirIdx = attrIt.getClassObject().getAttributeId("link");
		
		short nameIdx = attrIt.getClassObject().getAttributeId(settings.nameAttribute);
		short routeNumIdx;
		// An empty number attribute name means no route numbers. Short.MAX_VALUE then acts as the
		// marker, and every routeNumbers entry gets "".
		if (settings.numberAttribute.length() == 0)
			routeNumIdx = Short.MAX_VALUE;
		else
			routeNumIdx = attrIt.getClassObject().getAttributeId(settings.numberAttribute);
		short idIdx = attrIt.getClassObject().getAttributeId(settings.idAttribute);
		short accessStartIdx = attrIt.getClassObject().getAttributeId(settings.zStartAttribute);
		short accessEndIdx = attrIt.getClassObject().getAttributeId(settings.zEndAttribute);
		
		
		AttributeMapper speedMap = settings.speed;
		AttributeMapper dirTravel = settings.dirTravel;
		AttributeMapper funcClass = settings.funcClass;
		AttributeMapper inLibraryStart = settings.libBorderStart;
		AttributeMapper inLibraryEnd = settings.libBorderEnd;
		AttributeMapper rampMapper = settings.ramp;
		AttributeMapper roundAboutMapper = settings.roundabout;
		AttributeMapper ferryMapper = settings.ferry;

		boolean dir;
		
		tempObj = attrIt.createGeoObject();
		while (attrIt.next(tempObj))
		{
			int lookupLinkIndex = tempObj.getInt(dirIdx);
			// A zero index would point before the arrays, so the record is logged and skipped.
			if (lookupLinkIndex == 0)
			{
				logger.warn("Linkid=null");
				continue;
			}
			// Only the first attribute record per link is used: a null name marks a link not yet
			// filled, and later records are only logged.
			if (this.names[lookupLinkIndex - 1] == null)
			{
				
				this.linkIds[lookupLinkIndex - 1] = tempObj.getInt(idIdx);
				this.forwardClass[lookupLinkIndex - 1] = tempObj.getByte(accessStartIdx);
				this.backwardClass[lookupLinkIndex - 1] = tempObj.getByte(accessEndIdx);
				
				dir = tempObj.getBoolean((short)(dirIdx + 1));
				this.names[lookupLinkIndex - 1] = tempObj.getString(nameIdx);
				if (routeNumIdx != Short.MAX_VALUE)
					routeNumbers[lookupLinkIndex - 1] = tempObj.getString(routeNumIdx);
				else
					routeNumbers[lookupLinkIndex - 1] = "";
				
				// Dividing by 3.6 converts km/h to m/s with rounding, e.g. 50 gives 13.9 + 0.5,
				// stored as 14.
				this.speeds[lookupLinkIndex - 1] = (byte)(speedMap.mapValue(tempObj) / 3.6 + 0.5);
				if (this.speeds[lookupLinkIndex - 1] == 0)
					this.speeds[lookupLinkIndex - 1] = 1;
				
				this.roadClasses[lookupLinkIndex - 1] = (byte)funcClass.mapValue(tempObj);
				
				int bitIdx;
				// Ferry, roundabout and ramp override the road class as link type, in that
				// priority, as 10, 11 and 12. Otherwise the type equals the mapped class.
				if (ferryMapper.mapValue(tempObj) == 1)
					this.linkTypes[lookupLinkIndex - 1] = 10;
				else if (roundAboutMapper.mapValue(tempObj) == 1)
					this.linkTypes[lookupLinkIndex - 1] = 11;
				else if (rampMapper.mapValue(tempObj) == 1)
					this.linkTypes[lookupLinkIndex - 1] = 12;
				else
					this.linkTypes[lookupLinkIndex - 1] = this.roadClasses[lookupLinkIndex - 1];
				
				int travel = dirTravel.mapValue(tempObj);
				
				int traffic = 0;
				for (int i = 0; i < settings.transportationTypes.length; i++)
				{
					int j = i;
					bitIdx = j;
					// Type j's forward access value is shifted to bit j and ORed in.
					traffic |= settings.transportationTypes[j].accessFwd.mapValue(tempObj) << bitIdx;
				}
				
				// Travel values 1 and 3 AND the forward bits with transportationMask, and values 0
				// and 3 do the same to the backward bits; other values keep all bits.
				if (travel == 1 || travel == 3)
					traffic &= settings.transportationMask;
				this.forwardFlags[lookupLinkIndex - 1] = (byte)traffic;
				
				
				traffic = 0;
				for (int i = 0; i < settings.transportationTypes.length; i++)
				{
					int j = i;
					bitIdx = j;
					traffic |= settings.transportationTypes[j].accessRev.mapValue(tempObj) << bitIdx;
				}
				if (travel == 0 || travel == 3)
					traffic &= settings.transportationMask;
				this.backwardFlags[lookupLinkIndex - 1] = (byte)traffic;
				
				// The record runs opposite to the link, so forward and backward flags and classes
				// are swapped.
				if (dir)
				{
					byte tmpBits = this.forwardFlags[lookupLinkIndex - 1];
					this.forwardFlags[lookupLinkIndex - 1] = this.backwardFlags[lookupLinkIndex - 1];
					this.backwardFlags[lookupLinkIndex - 1] = tmpBits;
					
					tmpBits = this.forwardClass[lookupLinkIndex - 1];
					this.forwardClass[lookupLinkIndex - 1] = this.backwardClass[lookupLinkIndex - 1];
					this.backwardClass[lookupLinkIndex - 1] = tmpBits;
				}
				
				// The library-border markers, swapped like the flags when dir is set, turn the
				// matching end node into a link candidate unless it is already administrative.
				if ((!dir && inLibraryStart.mapValue(tempObj) != 0) || (dir && inLibraryEnd.mapValue(tempObj) != 0))
				{
					if (this.nodeState[this.startNodes[lookupLinkIndex - 1]] != -1)
						this.nodeState[this.startNodes[lookupLinkIndex - 1]] = -3;
				}
				if ((!dir && inLibraryEnd.mapValue(tempObj) != 0) || (dir && inLibraryStart.mapValue(tempObj) != 0))
				{
					if (this.nodeState[this.endNodes[lookupLinkIndex - 1]] != -1)
						this.nodeState[this.endNodes[lookupLinkIndex - 1]] = -3;
				}
			}
			else
			{
				logger.info("Warning: Multiple lines for road, using " + 
						this.names[lookupLinkIndex - 1] + " ignoring " +
						tempObj.getString(nameIdx));
			}
		}
		
		// Every two links at a node that share a link id get raised classes on their side touching
		// that node. Each pair is visited once because k starts after j.
		for (int i = 0; i < nodeCnt; i++)
		{
			short lowIdx = i == 0 ? 0 : this.nodeOffsets[(i - 1)];
			short highIdx = this.nodeOffsets[i];
			for (int j = lowIdx; j < highIdx; j++)
			{
				int currentId = this.linkIds[this.nodeLinks[j]];
				for (int k = (short)(j + 1); k < highIdx; k++)
				{
					if (this.linkIds[this.nodeLinks[k]] == currentId)
						setClassOnConnectedLink(i, this.nodeLinks[j], this.nodeLinks[k]);
				}
			}
		}
	}
	
	// Gives both links of the same road at a node a class above all classes at that node
	private void setClassOnConnectedLink(int nodeIdx, short firstLink, short secondLink)
	{
		// The class is computed once, before either link changes, so both links get the same
		// value. If the classes at the node are 3 and 5, the floor of 15 gives 16; a second pair
		// at the same node then gets 17.
		byte newClass = (byte)(maxLinkClass(nodeIdx) + 1);
		if (this.startNodes[firstLink] == nodeIdx)
			this.forwardClass[firstLink] = newClass;
		else
			this.backwardClass[firstLink] = newClass;
		if (this.startNodes[secondLink] == nodeIdx)
			this.forwardClass[secondLink] = newClass;
		else
			this.backwardClass[secondLink] = newClass;
	}
	
	/**
	 * Returns the highest class among link sides touching the node, never below 15. A link's
	 * forward class counts when the link starts at the node, its backward class otherwise.
	 */
	private byte maxLinkClass(int nodeIdx)
	{
		byte maxClass = 15;
		
		short lowIdx = nodeIdx == 0 ? 0 : this.nodeOffsets[(nodeIdx - 1)];
		int highIdx = this.nodeOffsets[nodeIdx];
		for (int i = lowIdx; i < highIdx; i++)
		{
			byte currentClass = this.startNodes[this.nodeLinks[i]] == nodeIdx ? 
								this.forwardClass[this.nodeLinks[i]] : this.backwardClass[this.nodeLinks[i]];
			if (currentClass > maxClass)
				maxClass = currentClass;
		}
		return maxClass;
	}
	
	
	/**
	 * Linear scan from after + 1 for an administrative node at exactly (x, y). Passing -1 starts
	 * at node 0; passing an earlier match finds the next one at the same point. Returns -1 when
	 * none exists.
	 */
	private short findAdminNodeAfter(int x, int y, int after)
	{
		for (int i = after + 1; i < this.nodeX.length; i++)
		{
			if ((this.nodeX[i] == x) && (this.nodeY[i] == y) && (this.nodeState[i] == -1))
				return (short)i;
		}
		return -1;
	}
	
	/**
	 * The same exact-point search for link-candidate nodes (-3), always from node 0.
	 */
	private short findLinkCandidate(int x, int y)
	{
		for (int i = 0; i < this.nodeX.length; i++)
		{
			if ((this.nodeX[i] == x) && (this.nodeY[i] == y) && (this.nodeState[i] == -3))
				return (short)i;
		}
		return -1;
	}
	
	/**
	 * Decides by the last link in the node's slice: true when that link ends at the node. A zero
	 * end offset is logged and treated as false.
	 */
	private boolean isOutboundNode(int nodeIdx)
	{
		short highIdx = this.nodeOffsets[nodeIdx];
		if (highIdx == 0)
		{
			logger.warn("Administrative node with no links at " + this.nodeX[nodeIdx] + ", " + this.nodeY[nodeIdx]);
			return false;
		}
		if (this.endNodes[this.nodeLinks[(short)(highIdx - 1)]] == nodeIdx)
			return true;
		return false;
	}
	
	/**
	 * Pairs administrative nodes on column x with administrative nodes at the same point in
	 * connectWith. linkNodes overwrites both states with partner indices, so paired nodes stop
	 * matching -1. Several nodes at one point therefore pair one-to-one in scan order.
	 */
	final void connectAtX(RouteTile connectWith, int x)
	{
		for (int idx = 0; idx < this.nodeState.length; idx++)
		{
			if ((this.nodeX[idx] != x) || (this.nodeState[idx] != -1))
				continue;
			boolean isOutbound = isOutboundNode(idx);
			
			short matchIdx = connectWith.findAdminNodeAfter(this.nodeX[idx], this.nodeY[idx], -1);
			if (matchIdx >= 0)
			{
				// When both nodes give the same isOutboundNode result, a second node at that point
				// in the other tile is preferred if one exists. Otherwise the first match is kept
				// and a warning is logged.
				if (isOutbound == connectWith.isOutboundNode(matchIdx))
				{
					short nextIdx = connectWith.findAdminNodeAfter(this.nodeX[idx], this.nodeY[idx], matchIdx);
					if (nextIdx >= 0)
					{
						matchIdx = nextIdx;
						logger.trace("Adjusting connection where multiple alternatives available at same point at " + this.nodeX[idx] + ", " + this.nodeY[idx]);
					}
					else
					{
						logger.warn("Clipped link with changing direction at " + this.nodeX[idx] + ", " + this.nodeY[idx]);
					}
				}
				linkNodes(this, (short)idx, connectWith, matchIdx);
			}
		}
	}
	/**
	 * Same as connectAtX but for nodes on row y, with the other node's test written inline over
	 * its last listed link.
	 */
	final void connectAtY(RouteTile connectWith, int y) {
		for (int idx = 0; idx < this.nodeState.length; idx++)
		{
			if ((this.nodeY[idx] != y) || (this.nodeState[idx] != -1))
				continue;
			boolean isOutbound = isOutboundNode(idx);
			
			short matchIdx = connectWith.findAdminNodeAfter(this.nodeX[idx], this.nodeY[idx], -1);
			if (matchIdx >= 0)
			{
				boolean otherIsOutbound = connectWith.endNodes[connectWith.nodeLinks[connectWith.nodeOffsets[matchIdx] - 1]] == matchIdx;
				if (isOutbound == otherIsOutbound)
				{
					short nextIdx = connectWith.findAdminNodeAfter(this.nodeX[idx], this.nodeY[idx], matchIdx);
					if (nextIdx >= 0)
					{
						matchIdx = nextIdx;
						logger.trace("Adjusting connection where multiple alternatives available at same point at " + this.nodeX[idx] + ", " + this.nodeY[idx]);
					}
					else
					{
						logger.warn("Clipped link with changing direction at " + this.nodeX[idx] + ", " + this.nodeY[idx]);
					}
				}
				linkNodes(this, (short)idx, connectWith, matchIdx);
			}
		}
	}
	
	/**
	 * Connects the administrative node at (x, y) to one in connectWith that lies one unit away,
	 * trying x+1, x-1, y+1 and y-1 in that order. A candidate is linked only when its first listed
	 * link has the same id as this node's first listed link. Returns true on the first pairing
	 * made.
	 */
	final boolean tryConnectNeighbours(RouteTile connectWith, int x, int y)
	{
		
		short nodeIdx = findAdminNodeAfter(x, y, -1);
		if (nodeIdx < 0)
			return false;
		short linkIdx = nodeIdx == 0 ? 0 : this.nodeOffsets[(nodeIdx - 1)];
		int linkId = this.linkIds[this.nodeLinks[linkIdx]];
		
		

		short otherIdx = connectWith.findAdminNodeAfter(x + 1, y, -1);
		if (otherIdx >= 0)
		{
			if (linkIfLinkIdMatches(linkId, this, nodeIdx, connectWith, otherIdx))
				return true;
		}
		otherIdx = connectWith.findAdminNodeAfter(x - 1, y, -1);
		if (otherIdx >= 0)
		{
			if (linkIfLinkIdMatches(linkId, this, nodeIdx, connectWith, otherIdx))
				return true;
		}
		otherIdx = connectWith.findAdminNodeAfter(x, y + 1, -1);
		if (otherIdx >= 0) {
			if (linkIfLinkIdMatches(linkId, this, nodeIdx, connectWith, otherIdx))
				return true;
		}
		otherIdx = connectWith.findAdminNodeAfter(x, y - 1, -1);
		if (otherIdx >= 0)
		{
			if (linkIfLinkIdMatches(linkId, this, nodeIdx, connectWith, otherIdx))
				return true;
		}
		return false;
	}
	
	private static void linkNodes(RouteTile a, short nodeAIdx, RouteTile b, short nodeBIdx)
	{
		// Each node's state becomes the partner's index, which is 0 or greater and so leaves the
		// -1, -2 and -3 states; neighbours holds the partner tile.
		a.nodeState[nodeAIdx] = nodeBIdx;
		a.neighbours[nodeAIdx] = b;
		b.nodeState[nodeBIdx] = nodeAIdx;
		b.neighbours[nodeBIdx] = a;
	}
	
	private static boolean linkIfLinkIdMatches(int linkId, RouteTile t1, short n1Idx, RouteTile t2, short n2Idx)
	{
		// Only the first link listed at the other node is compared.
		short idx2 = n2Idx == 0 ? 0 : t2.nodeOffsets[(n2Idx - 1)];
		int outLinkId = t2.linkIds[t2.nodeLinks[idx2]];
		if (outLinkId == linkId)
		{
			linkNodes(t1, n1Idx, t2, n2Idx);
			return true;
		}
		return false;
	}
	
	
	public final int getTileKey()
	{
		return Cluster2.unpackIndex(this.tileId);
	}
	
	private int computeLength(PointArray geometry)
	{
		// Adds up segment lengths in scaled units, rounding each segment to a whole number before
		// adding, then rounds the total. A 3-by-4 step segment with both scales at 1 gives 5;
		// empty or single-point geometry gives 0.
		if (geometry.size() == 0)
			return 0;
		float len = 0.0F;
		
		int lastX = geometry.getX(0);
		int lastY = geometry.getY(0);
		for (int i = 1; i < geometry.size(); i++)
		{
			int currentX = geometry.getX(i);
			int currentY = geometry.getY(i);
			double xDiff = (currentX - lastX) * this.xScale;
			double yDiff = (currentY - lastY) * this.yScale;
			len += (float)(int)(Math.sqrt(xDiff * xDiff + yDiff * yDiff) + 0.5D);
			
			lastX = currentX;
			lastY = currentY;
		}
		return (int)(len + 0.5F);
	}
	
	private void addLinkToNode(short nodeIdx, short linkIdx)
	{
		// Puts the link in the first free (-1) slot of the node's slice. This depends on the -1
		// pre-fill and on the slice sizes counted in the constructor.
		int idx = nodeIdx == 0 ? 0 : this.nodeOffsets[(nodeIdx - 1)];
		for (idx = idx; this.nodeLinks[idx] != -1; idx++);
		this.nodeLinks[idx] = linkIdx;
	}
	
	final void writeLinks(short node, boolean fwd, int startOff, LongList links, ByteBuffer2 dir)
	{
		// Before aggregation the given index is written as a single link with direction byte 1;
		// values are packed as tile id and one-based index.
		if (this.nodeLinkMap == null)
		{
			links.add(ServerUtils.packWithShift(this.tileId, node + 1));
			dir.append((byte)1);
			return;
		}
		
		IntArray ordLinks = new IntArray();
		if (this.nodeLinkMap == null)
			ordLinks.add(node);
		else
		{
			// Collects every original link mapped to this aggregate, insertion-sorted by
			// nodeLinkOrder so they come out in order of position along the aggregate.
			for (int i = 0; i < this.nodeLinkMap.length; i++)
			{
				if (this.nodeLinkMap[i] == node)
				{
					int idx;
					for (idx = 0; idx < ordLinks.size(); idx++)
					{
						if (this.nodeLinkOrder[ordLinks.get(idx)] > this.nodeLinkOrder[i])
							break;
					}
					ordLinks.add(idx, i);
				}
			}
		}
		for (int i = 0; i < ordLinks.size(); i++)
		{
			// With fwd, each value is inserted at startOff, so later links land in front and the
			// list holds them in reverse order of position; otherwise they are appended in order.
			// Direction bytes are always appended in order of position.
			if (fwd)
				links.insertAt(startOff, ServerUtils.packWithShift(this.tileId, ordLinks.get(i) + 1));
			else
				links.add(ServerUtils.packWithShift(this.tileId, ordLinks.get(i) + 1));
			dir.append(this.directional[ordLinks.get(i)] ? (byte)1 : (byte)0);
		}
	}
	
	public final int estimateSize()
	{
		// Rough size: 150 plus 40 per link and 20 per node, plus 7 per pre-aggregation link once
		// aggregated. For example, 100 links and 80 nodes give 5750.
		int res = 150 + 40 * this.startNodes.length + 20 * this.nodeOffsets.length;
		if (this.nodeLinkMap != null)
			res += 7*this.nodeLinkMap.length;
		return res;
	}
	
	final void retain()
	{
		this.refCount++;
	}
	
	@SuppressWarnings("rawtypes")
	public final void loadTurnRestrictions(DatasetOpener dso) throws RaveException
	{
		// A null opener leaves the tile without restrictions.
		if (dso == null)
			return;
		
		long fileId = this.tileId;
		RoutingScheme settings = this.context.settings;
		// With the compatibility setting, the table name is the tile offset times (setting + 1),
		// plus the tile key, minus 1. Offset 3, setting 4 and key 2 give 16.
		if (settings.oldIdFormatCompatibility != 0)
		{
			fileId = Cluster2.unpackOffset(this.tileId);
			fileId = fileId * (settings.oldIdFormatCompatibility + 1) + getTileKey() - 1;
		}
		
		DataObject dataObj = null;
		// Only the first table entry is read, and the iterator is closed in finally even if
		// reading fails. A table with no entry leaves the tile without restrictions.
		IndexedTableIterator idit = dso.openTable(Long.toString(fileId));
		try {
			if (idit.advance())
			{
				dataObj = new DataObject();
				idit.loadCurrentEntry(dataObj);
			}
		}
		finally {
			idit.close();
		}
		if (dataObj == null)
			return;

		ClassObject turnInfo = dso.getTableClass().getArrayItemClass();
		short toMemberIdx = turnInfo.getAttributeId(settings.toIdAttribute);
		short turnLinkIdx = turnInfo.getAttributeId(settings.restrictionIdAttribute);
		short fromMemberIdx = turnInfo.getAttributeId(settings.fromIdAttribute);
		short seqNoIdx = turnInfo.getAttributeId(settings.seqNoAttribute);
		short restrictionIdx = turnInfo.getAttributeId(settings.typeAttribute);
		
		int numRestrictions = dataObj.getArraySize();
		for (int i = 0; i < numRestrictions; i++)
		{
			TurnRestriction restr = new TurnRestriction();
			
			DataObject arrayValue = dataObj.getArrayValue(i);
			// toID selects the links that receive the restriction; a record whose toID equals its
			// from id is skipped.
			int toID = arrayValue.getInt(toMemberIdx);
			restr.toEdgeId = arrayValue.getInt(turnLinkIdx);
			restr.fromEdgeId = arrayValue.getInt(fromMemberIdx);
			if (toID == restr.fromEdgeId)
				continue;
			restr.restrictionType = arrayValue.getByte(seqNoIdx);
			restr.flags = arrayValue.getByte(restrictionIdx);
			
			int mask = 0;
			// Bit j is set from transportation type j's access mapper, as for the link flags.
			for (int j = 0; j < settings.transportationTypes.length; j++)
			{
				int i2 = j;
				mask |= settings.transportationTypes[i2].access.mapValue(arrayValue) << j;
			}
			restr.viaMask = (byte) mask;
			
			linkTurnRestriction(toID, restr);
		}
	}
	
	
	private void linkTurnRestriction(int fromId, TurnRestriction restr)
	{
		// Adds restr to every link whose id equals fromId. Each list is chained by next, with one
		// entry per distinct toEdgeId; entries sharing a toEdgeId form a chain through previous,
		// ordered by restrictionType from the head.
		for (int i = 0; i < this.linkIds.length; i++)
		{
			if (this.linkIds[i] != fromId)
				continue;
			TurnRestriction prevRestr = null;
			TurnRestriction curRestr = this.turnRestrictions[i];
			TurnRestriction firstRestr = curRestr;
			TurnRestriction newFirstRestr;
			while (true) {
				// No entry exists yet for this target edge, so restr goes to the front of the
				// list.
				if (curRestr == null)
				{
					restr.next = firstRestr;
					newFirstRestr = restr;
					break;
				}
				if (curRestr.toEdgeId != restr.toEdgeId)
				{
					prevRestr = curRestr;
					curRestr = curRestr.next;
					continue;
				}
				
				// same target edge: insert into its chain, ordered by restriction type
				TurnRestriction tmpPrevRestr = curRestr;
				TurnRestriction tmpNextRestr = curRestr.next;
				TurnRestriction tmpNewRestr = restr;
				
				TurnRestriction chainCur = tmpPrevRestr;
				TurnRestriction chainPrev = null;
				TurnRestriction chainHead;
				while (true) {
					if (chainCur == null)
					{
						tmpNewRestr.link(chainPrev, null);
						chainHead = tmpPrevRestr;
						break;
					}
					// Skips entries whose type is not greater, so equal types keep arrival order.
					// In a chain of types 1 and 3, a new 2 lands between them, while a new 0
					// becomes the chain head.
					if (tmpNewRestr.restrictionType >= chainCur.restrictionType)
					{
						chainPrev = chainCur;
						chainCur = chainCur.previous;
						continue;
					}
					
					tmpNewRestr.link(chainPrev, chainCur);
					// When inserted before the old head, the new entry becomes the head and the
					// old head leaves the outer next list.
					if (chainPrev == null)
					{
						tmpPrevRestr.next = null;
						chainHead = tmpNewRestr;
					}
					else
						chainHead = tmpPrevRestr;
					break;
				}
				// Splices the chain head back into the outer list where the old head stood.
				if (prevRestr != null)
					prevRestr.next = chainHead;
				chainHead.next = tmpNextRestr;
				newFirstRestr = curRestr == firstRestr ? chainHead : firstRestr;
				break;
			}
			this.turnRestrictions[i] = newFirstRestr;
		}
	}
	
	void replaceNeighbour(RouteTile repl)
	{
		// Drops every pairing with repl. Freed nodes return to administrative (-1) when repl has
		// the same tile key, otherwise to link candidate (-3), so they can be matched again.
		short newState = -3;
		if (repl.getTileKey() == getTileKey())
			newState = -1;
		for (int i = 0; i < this.neighbours.length; i++)
		{
			if (this.neighbours[i] == repl)
			{
				this.neighbours[i] = null;
				this.nodeState[i] = newState;
			}
		}
	}
	
	final void resolveNeighbour(int nodeIdx, TileCache cache) throws Exception
	{
		// Tries to pair with a link candidate in an already loaded tile. If none is found, asks
		// the context to load the tiles around the node and retries; a node still unpaired becomes
		// inside (-2).
		RouteTile t = findNeighbour(nodeIdx);
		if (t != null)
			return;
		

		this.context.loadTilesAround(this.nodeX[nodeIdx], this.nodeY[nodeIdx], cache, null);
		

		t = findNeighbour(nodeIdx);
		if (t == null)
		{
			if (this.neighbours[nodeIdx] != null)
			{
				logger.info("Connected tile but no node");
				this.neighbours[nodeIdx] = null;
			}
			this.nodeState[nodeIdx] = -2;
		}
	}
	private RouteTile findNeighbour(int nodeIdx)
	{
		// Searches the tiles the context reports at the node's point, skipping this tile and tiles
		// with the same key. It pairs with the first tile holding a link-candidate node at exactly
		// that point.
		List<? extends Bounded> neighbours = this.context.getTileLinks(this.nodeX[nodeIdx], this.nodeY[nodeIdx]);
		if (neighbours == null)
			return null;
		for (Bounded b : neighbours)
		{
			RouteTile other = (RouteTile)b;
			if ((other != this) && (other.getTileKey() != getTileKey()))
			{
				short linkIdx = other.findLinkCandidate(this.nodeX[nodeIdx], this.nodeY[nodeIdx]);
				if (linkIdx >= 0)
				{
					linkNodes(this, (short)nodeIdx, other, linkIdx);
					return other;
				}
			}
		}
		return null;
	}
	



	
	private static boolean containsDigit(String s)
	{
		// True only for strings of 1 to 5 characters that contain an ASCII digit: "E45" passes,
		// "Main" fails, and "A123456" fails on length.
		if ((s.length() == 0) || (s.length() > 5))
			return false;
		for (int i = 0; i < s.length(); i++)
		{
			if ((s.charAt(i) >= '0') && (s.charAt(i) <= '9'))
				return true;
		}
		return false;
	}
	
	static boolean differs(boolean d1, boolean d2)
	{
		// Exclusive or of the two flags.
		if (((d1) && (!d2)) || ((!d1) && (d2)))
			return true;
		return false;
	}
	

	private int walkChain(int linkIdx, int nodeIdx, short[] nodeAgg, int[] maxLinkIdx, boolean[] bestLinkDir, int[] newNode)
	{
		// Follows the chain from nodeIdx across removed nodes (nodeAgg -1), each time taking the
		// other link at the node. It sums lengths and keeps the longest link in maxLinkIdx[0],
		// with bestLinkDir[0] true when that link points along the walk. It stops at a kept node
		// and writes the last link to newNode[0], or returns early on meeting the current longest
		// link again.
		int chainLen = 0;
		int n = nodeIdx;
		int l = linkIdx;
		while (true) {
			if (nodeAgg[n] == -1)
			{
				l = nextLinkAtNode(n, l);
				n = this.startNodes[l] == n ? this.endNodes[l] : this.startNodes[l];
				if (l == maxLinkIdx[0])
					return chainLen;
				chainLen += this.lengths[l];
				if (this.lengths[l] > this.lengths[maxLinkIdx[0]])
				{
					maxLinkIdx[0] = l;
					bestLinkDir[0] = this.endNodes[l] == n;
				}
			}
			else
				break;
		}
		newNode[0] = l;
		return chainLen;
	}
	

	private int nextLinkAtNode(int nodeIdx, int link)
	{
		// For a node with two listed links, returns whichever one is not link.
		short linkIdx = nodeIdx == 0 ? 0 : this.nodeOffsets[(nodeIdx - 1)];
		if (link == this.nodeLinks[linkIdx])
			return this.nodeLinks[linkIdx + 1];
		return this.nodeLinks[linkIdx];
	}
	

	// Joins chains of links through nodes with exactly two compatible links
	final void aggregateLinks()
	{
		// The first pass picks removable nodes and the second builds one aggregate per chain.
		// Restrictions are then remapped and the node arrays rebuilt with compact indices.
		int nodeCount = this.nodeOffsets.length;
		int linkCount = this.startNodes.length;
		
		short[] nodeAggregation = new short[nodeCount];
		boolean[] linkDirections = new boolean[linkCount];
		short[] linkOrdering = new short[linkCount];
		short[] linkAggregation = new short[linkCount];
		for (int i = 0; i < linkAggregation.length; i++)
		{
			linkAggregation[i] = -1;
			linkDirections[i] = true;
			linkOrdering[i] = 0;
		}
		
		int nodeIdx = 0;
		int nodePruned = 0;
		for (int i = 0; i < nodeCount; i++)
		{
			// Kept nodes get consecutive new indices, while a removed node gets -1 and the counter
			// steps back. Nodes 0, 1 and 2 with node 1 removed map to 0, -1 and 1.
			nodeAggregation[i] = (short)nodeIdx++;
			short idx = i == 0 ? 0 : this.nodeOffsets[(i - 1)];
			
			if (this.nodeOffsets[i] - idx == 2)
			{
				short l1 = this.nodeLinks[idx];
				short l2 = this.nodeLinks[(short)(idx + 1)];
				
				// A node with exactly two link entries is removable only if the links differ,
				// share a link type and carry no restrictions.
				boolean joinLinks = (l1 != l2) && 
						(this.linkTypes[l1] == this.linkTypes[l2]) &&
						(this.turnRestrictions[l1] == null) &&
						(this.turnRestrictions[l2] == null);
				if (!joinLinks)
					continue;
				// If the first route number contains a digit, two non-empty, different route
				// numbers block the join; otherwise two non-empty, different names do.
				if (containsDigit(this.routeNumbers[l1]))
				{
					if ((this.routeNumbers[l1].length() > 0) && (this.routeNumbers[l2].length() > 0) && 
							(!this.routeNumbers[l1].equals(this.routeNumbers[l2])))
						joinLinks = false;
				}
				else if ((this.names[l1].length() > 0) && (this.names[l2].length() > 0) && (!this.names[l1].equals(this.names[l2])))
					joinLinks = false;
				
				// All four end nodes, the current one included, must be inside nodes (-2), so a
				// node next to any border, candidate or paired node is kept.
				int t = this.nodeState[this.startNodes[l1]] == -2 ? 0 : 1;
				t = t << 1;
				t |= (this.nodeState[this.endNodes[l1]] == -2 ? 0 : 1);
				if (t != 0)
					continue;
				t = this.nodeState[this.startNodes[l2]] == -2 ? 0 : 1;
				t = t << 1;
				t |= (this.nodeState[this.endNodes[l2]] == -2 ? 0 : 1);
				if (t != 0)
				{
					continue;
				}
				
				// When neither link's start is the other's end, the links meet head to head or
				// tail to tail, so each link's forward access must equal the other's backward
				// access. Otherwise both directions must match directly.
				t = (this.startNodes[l1] != this.endNodes[l2]) && (this.startNodes[l2] != this.endNodes[l1]) ? 1 : 0;
				if (t != 0)
				{
					if ((this.forwardFlags[l1] != this.backwardFlags[l2]) || 
							(this.backwardFlags[l1] != this.forwardFlags[l2]))
						joinLinks = false;
				} else if ((this.forwardFlags[l1] != this.forwardFlags[l2]) || 
							(this.backwardFlags[l1] != this.backwardFlags[l2])) {
					joinLinks = false;
				}
				if (joinLinks)
				{
					nodeIdx--;
					nodePruned++;
					nodeAggregation[i] = -1;
				}
			}
		}
		// Each removed node merges two links into one.
		int newLinkCount = linkCount - nodePruned;
		
		short[] newStartNodes = new short[newLinkCount];
		short[] newEndNodes = new short[newLinkCount];
		short[] newLowerResLevels = this.lowerResLevels == null ? null : new short[newLinkCount];
		short[] newStartSideLevels = this.lowerResLevels == null ? null : new short[newLinkCount];
		short[] newEndSideLevels = this.lowerResLevels == null ? null : new short[newLinkCount];
		int[] newLengths = new int[newLinkCount];
		byte[] newSpeeds = new byte[newLinkCount];
		String[] newNames = new String[newLinkCount];
		String[] newRouteNumbers = new String[newLinkCount];
		byte[] newForwardClass = new byte[newLinkCount];
		byte[] newBackwardClass = new byte[newLinkCount];
		byte[] newForwardFlags = new byte[newLinkCount];
		byte[] newBackwardFlags = new byte[newLinkCount];
		TurnRestriction[] newTurnRestrictions = new TurnRestriction[newLinkCount];
		int[] newLinkIds = new int[newLinkCount];
		byte[] newRoadClasses = new byte[newLinkCount];
		byte[] newLinkTypes = new byte[newLinkCount];
		
		int idx = 0;
		
		int[] currentLink = new int[1];
		int[] bestLinkIdx = new int[1];
		boolean[] bestDirection = new boolean[1];
		for (int i = 0; i < linkCount; i++)
		{
			// Each link not yet assigned starts a new aggregate. Walks toward both ends find the
			// chain's two end links and its longest link, kept in currentLink.
			if (linkAggregation[i] == -1)
			{
				currentLink[0] = i;
				bestDirection[0] = true;
				bestLinkIdx[0] = i;
				int totalLen = this.lengths[i];
				if (nodeAggregation[this.endNodes[i]] == -1)
					totalLen += walkChain(i, this.endNodes[i], nodeAggregation, currentLink, bestDirection, bestLinkIdx);
				int maxIdx = bestLinkIdx[0];
				bestLinkIdx[0] = i;
				// Flipping before the start-side walk makes the final flag choose the head so the
				// aggregate runs the same way as its longest member.
				bestDirection[0] = (!bestDirection[0]);
				if (nodeAggregation[this.startNodes[i]] == -1)
					totalLen += walkChain(i, this.startNodes[i], nodeAggregation, currentLink, bestDirection, bestLinkIdx);
				int head, tail;
				if (bestDirection[0])
				{
					head = maxIdx;
					tail = bestLinkIdx[0];
				}
				else
				{
					head = bestLinkIdx[0];
					tail = maxIdx;
				}
				int addIdx = head;
				// startingIdx is the head's removed end, where the walk continues. The aggregate
				// starts at the head's other, kept end and ends at the tail's kept end.
				short startingIdx = nodeAggregation[this.startNodes[head]] == -1 ? this.startNodes[head] : this.endNodes[head];
				short initialIdx = startingIdx;
				short endingIdx = nodeAggregation[this.endNodes[tail]] != -1 ? this.endNodes[tail] : this.startNodes[tail];
				newStartNodes[idx] = nodeAggregation[startingIdx == this.startNodes[head] ? this.endNodes[head] : this.startNodes[head]];
				newEndNodes[idx] = nodeAggregation[endingIdx];
				newLengths[idx] = this.lengths[head];
				// Speed, names, flags, restrictions, id and road class come from the longest
				// member; the end classes come from the outer sides of head and tail.
				newSpeeds[idx] = this.speeds[currentLink[0]];
				newNames[idx] = this.names[currentLink[0]];
				newRouteNumbers[idx] = this.routeNumbers[currentLink[0]];
				newForwardClass[idx] = (startingIdx == this.startNodes[head] ? this.backwardClass[head] : this.forwardClass[head]);
				newBackwardClass[idx] = (endingIdx == this.startNodes[tail] ? this.forwardClass[tail] : this.backwardClass[tail]);
				newForwardFlags[idx] = this.forwardFlags[currentLink[0]];
				newBackwardFlags[idx] = this.backwardFlags[currentLink[0]];
				newTurnRestrictions[idx] = this.turnRestrictions[currentLink[0]];
				newLinkIds[idx] = this.linkIds[currentLink[0]];
				newRoadClasses[idx] = this.roadClasses[currentLink[0]];
				newLinkTypes[idx] = this.linkTypes[currentLink[0]];
				
				linkAggregation[i] = (short)idx;
				// If the route number contains a digit, a member with a different name blanks the
				// name; otherwise a member with a different route number blanks the route number.
				boolean joinOnName = containsDigit(newRouteNumbers[idx]);
				float totalTime = (float)this.lengths[head] / this.speeds[head];
				
				linkAggregation[head] = (short)idx;
				linkDirections[head] = this.endNodes[head] == startingIdx;
				linkOrdering[head] = 0;
				// Walks from the head across removed nodes, stopping at a kept node or on
				// returning to the first node of a cycle.
				while (nodeAggregation[startingIdx] == -1)
				{
					head = nextLinkAtNode(startingIdx, head);
					startingIdx = this.startNodes[head] == startingIdx ? this.endNodes[head] : this.startNodes[head];
					if (startingIdx == initialIdx)
						break;
					linkAggregation[head] = (short)idx;
					linkDirections[head] = this.endNodes[head] == startingIdx;
					if (head == currentLink[0])
					{
						if (!linkDirections[head])
							logger.warn("Invalid direction");
					}
					// Ordering is the length before this member over the chain length, in
					// ten-thousandths. For members of 300, 200 and 500, the second gets 3000 and
					// the third 5000.
					linkOrdering[head] = (short)(10000 * newLengths[idx] / totalLen);
					newLengths[idx] += this.lengths[head];
					if (joinOnName)
					{
						if (!newNames[idx].equals(this.names[head]))
							newNames[idx] = "";
					}
					else if (!newRouteNumbers[idx].equals(this.routeNumbers[head])) {
						newRouteNumbers[idx] = "";
					}
					
					totalTime += (float)this.lengths[head] / this.speeds[head];
				}
				// Speed becomes total length over summed travel times: links of 100 at speed 10
				// and 300 at speed 30 give 400 / 20 = 20.
				if (totalTime > 0.0F)
					newSpeeds[idx] = (byte)(newLengths[idx] / totalTime + 0.5F);
				if (newLowerResLevels != null)
				{
					newLowerResLevels[idx] = this.lowerResLevels[currentLink[0]];
					newStartSideLevels[idx] = this.lowerResLevels[addIdx];
					newEndSideLevels[idx] = this.lowerResLevels[tail];
					if (!linkDirections[addIdx])
						newStartSideLevels[idx] = (short)-newStartSideLevels[idx];
					if (!linkDirections[tail])
						newEndSideLevels[idx] = (short)-newEndSideLevels[idx];
				}
				// A chain that comes back to its own removed start node has no kept end, so its
				// slot is zeroed and reused by the next aggregate.
				if ((nodeAggregation[initialIdx] == -1) && (startingIdx == initialIdx))
				{
					logger.debug("Cycle in aggregation avoided!");
					newStartNodes[idx] = 0;
					newEndNodes[idx] = 0;
					
					idx--;
				}
				idx++;
			}
		}
		for (int i = 0; i < newLinkCount; i++)
		{
			if (newTurnRestrictions[i] != null)
				remapTurns(newTurnRestrictions[i], this.linkIds, linkAggregation, newLinkIds);
		}
		int linkIndices = 0;
		// Sizes the new node-link array from the slices of kept nodes only.
		for (int i = 0; i < nodeCount; i++)
		{
			if (nodeAggregation[i] != -1)
			{
				idx = i == 0 ? 0 : this.nodeOffsets[(i - 1)];
				linkIndices += this.nodeOffsets[i] - idx;
			}
		}
		int newNodeCount = nodeCount - nodePruned;
		
		short[] newNodeOffsets = new short[newNodeCount];
		short[] newNodeLinks = new short[linkIndices];
		int[] newNodeX = new int[newNodeCount];
		int[] newNodeY = new int[newNodeCount];
		short[] newNodeState = new short[newNodeCount];
		RouteTile[] newNeighbours = new RouteTile[newNodeCount];
		
		idx = 0;
		// Copies each kept node's slice, translating link indices to aggregate indices; offsets
		// stay exclusive ends under the new node numbering. The new neighbours array starts with
		// no entries.
		for (int i = 0; i < nodeCount; i++)
		{
			if (nodeAggregation[i] != -1)
			{
				int j = nodeAggregation[i];
				
				short startIdx = i == 0 ? 0 : this.nodeOffsets[(i - 1)];
				int endIdx = this.nodeOffsets[i];
				for (int k = startIdx; k < endIdx; k++)
					newNodeLinks[(idx++)] = linkAggregation[this.nodeLinks[k]];
				newNodeOffsets[j] = (short)idx;
				newNodeX[j] = this.nodeX[i];
				newNodeY[j] = this.nodeY[i];
				newNodeState[j] = this.nodeState[i];
			}
		}
		// The fields are replaced only after every new array is built, so the loops above read
		// only the old arrays.
		this.startNodes = newStartNodes;
		this.endNodes = newEndNodes;
		this.lowerResLevels = newLowerResLevels;
		this.startSideLevels = newStartSideLevels;
		this.endSideLevels = newEndSideLevels;
		this.lengths = newLengths;
		this.speeds = newSpeeds;
		this.names = newNames;
		this.routeNumbers = newRouteNumbers;
		this.forwardClass = newForwardClass;
		this.backwardClass = newBackwardClass;
		this.forwardFlags = newForwardFlags;
		this.backwardFlags = newBackwardFlags;
		this.turnRestrictions = newTurnRestrictions;
		this.linkIds = newLinkIds;
		this.roadClasses = newRoadClasses;
		this.linkTypes = newLinkTypes;
		this.nodeLinkMap = linkAggregation;
		
		this.nodeOffsets = newNodeOffsets;
		this.nodeLinks = newNodeLinks;
		this.nodeX = newNodeX;
		this.nodeY = newNodeY;
		this.nodeState = newNodeState;
		this.neighbours = newNeighbours;
		
		this.linkIndexMap = nodeAggregation;
		this.directional = linkDirections;
		this.nodeLinkOrder = linkOrdering;
	}
	

	private void remapTurns(TurnRestriction r, int[] linkIds, short[] linkAggregation, int[] newLinkIds)
	{
		// Along next, and recursively along previous, replaces each fromEdgeId with the id of the
		// aggregate now holding the first old link that carried that id.
		while (true) {
			int fromId = r.fromEdgeId;
			for (int i = 0; i < linkIds.length; i++)
			{
				if (linkIds[i] == fromId)
				{
					r.fromEdgeId = newLinkIds[linkAggregation[i]];
					break;
				}
			}
			if (r.previous != null)
				remapTurns(r.previous, linkIds, linkAggregation, newLinkIds);
			if (r.next == null)
				break;
			r = r.next;
		}
	}
	
	final short mapNodeIndex(int nodeIdx)
	{
		// Maps a one-based link number from before aggregation to its one-based aggregate number
		// through nodeLinkMap. Before aggregation the number is returned unchanged.
		if (this.nodeLinkMap == null)
			return (short)nodeIdx;
		return (short)(this.nodeLinkMap[(nodeIdx - 1)] + 1);
	}
}
