/*
 * Enriches the objects of one geo class with connection information once their level is fully
 * loaded, passing all others through unchanged. Setup builds a SegmentRouter from every cluster of
 * the root ClusterIterator and fixes the class's base type. After that, next() and getObject()
 * both look each object up in that router. The router depends on the root source's clusters and
 * query range, so reinitialize() must run whenever those change; reset() only clears the visit
 * buffers.
 */
package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.ArrayConnector;
import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.Cluster2;
import prirotor.server.impl.ClusterIterator;
import prirotor.server.impl.RingTrace;
import prirotor.server.impl.ConnectedCluster;
import prirotor.server.impl.SegmentRouter;
import prirotor.server.impl.ServerGeoObject;
import prirotor.server.impl.Tile;

/**
     Filter that attaches connection information to link, ring, line and polygon objects
     when the level is completely loaded.
 */
public final class Connector extends Filter  {

	/**
	 * Spatial index over the loaded tiles. It is filled in initializeState and read by every
	 * lookup in next() and getObject().
	 */
	public final SegmentRouter connectionIndex = new SegmentRouter();
    /**
     * Scratch visit flags shared by all findChain/findRoute calls made from next(). getObject()
     * uses its own local buffer instead.
     */
    private final RingTrace.VisitFlags tempBuffer = new RingTrace.VisitFlags();
    public final RingTrace.VisitFlags resultBuffer = new RingTrace.VisitFlags();

    /**
     * Cached once per setup from the class object, so next() does not look it up for every object.
     */
    private int baseType;
    /**
     * Snapshot of the source's load state taken at setup. While false, next() and getObject()
     * attach no connection data.
     */
    private boolean levelComplete;
    
	public Connector(GeoIterator source) {
	    super(source);
        initializeState();
    }

    @Override
    public final void reinitialize() throws RaveException {
        super.reinitialize();
        initializeState();
    }

    private void initializeState()
    {
        // The root of the filter chain is expected to be a ClusterIterator; its clusters and query
        // bounds feed the index.
        ClusterIterator clusterIterator = (ClusterIterator) this.getRootSource();
        // Without a root source the previous index, buffers and flags are left untouched.
        if (clusterIterator==null)
            return;
        tempBuffer.reset();
        resultBuffer.reset();
        ObjectArray clusters = clusterIterator.clusters;
        // The index is cleared before refilling, so tiles from an earlier query never mix with the
        // current ones.
        connectionIndex.clear();
        connectionIndex.layer = getClassObject().getId();
        connectionIndex.setRange(clusterIterator.queryMin, clusterIterator.queryMax);
        for(int i=0; i<clusters.size(); ++i)
            connectionIndex.addItem((Tile) clusters.get(i));
        // Runs only after every tile has been added, because conflicts can only be resolved once
        // the full set is known.
        connectionIndex.resolveConflicts();
        baseType = getClassObject().getBaseType();

        levelComplete = getSource().isLevelCompletelyLoaded();
    }

    @Override
    public final boolean next(GeoObject target) throws RaveException {
        // With an incomplete level, objects stream through exactly as the source delivers them.
        if (!levelComplete) {
            return getSource().next(target);
        }
        switch (baseType) {
            case ClassObject.GEO_POINT_TYPE:
            case ClassObject.GEO_NODE_TYPE: {
                return getSource().next(target);
            }
            // A link that findChain cannot resolve is skipped and the next source object is tried.
            // An owner is attached only when more than one connection is found: with 3 entries the
            // object gets a ConnectedCluster, with 1 it is returned bare.
            case ClassObject.GEO_LINK_TYPE: {
                ObjectArray connects = new ObjectArray();
                while(getSource().next(target)==true) {
                	if(connectionIndex.findChain(arcOf(target), Cluster2.unpackSize(target.getId()), connects, tempBuffer)==false)
                        continue;
                    if(connects.size()>1)
                        target.setOwner(new ConnectedCluster(this, arcOf(target), target.getBlock(), connects));
                    return true;
                }
                return false;
            }
            case ClassObject.GEO_RING_TYPE: {
                ObjectArray nodes = new ObjectArray();
                ObjectArray links = new ObjectArray();
                while(getSource().next(target)==true) {
                    if(connectionIndex.findRoute(arcOf(target), Cluster2.unpackSize(target.getId()), nodes, links, tempBuffer)==false)
                        continue;
                    // For rings the test is on the link count, but the owner is built from the
                    // node list.
                    if(links.size()>1)
                        target.setOwner(new ConnectedCluster(this, arcOf(target), target.getBlock(), nodes));
                    return true;
                }
                return false;
            }
            case ClassObject.GEO_LINE_TYPE: {
                ObjectArray linkDirs = new ObjectArray();
                while(getSource().next(target)==true) {
                	// The first subobject holds the arc reference that starts the chain. A value
                	// of 0 means there is none, so the object is skipped.
                	int arcref=0;
                	if((arcref = target.getSubobject(0).getInt()) == 0)
                		continue;
                    if(connectionIndex.findChain(arcOf(target), arcref, linkDirs, tempBuffer)==false)
                        continue;
                    if(linkDirs.size()>1)
                        target.setOwner(new ConnectedCluster(this, arcOf(target), target.getBlock(), linkDirs));
                    return true;
                }
                return false;
            }
            case ClassObject.GEO_POLYGON_TYPE: {
                ObjectArray links = new ObjectArray();
                ObjectArray nodes = new ObjectArray();
                while(getSource().next(target)==true) {
                	DataObject lineAggregation;
                	int arcref = 0;
                	// Polygons take their arc reference from the first element of the line array
                	// in subobject 0. An empty array or a zero reference skips the object.
                	if( (lineAggregation = target.getSubobject(0)).getArraySize() == 0 ||
                		(arcref = lineAggregation.getArrayValue(0).getInt()) == 0   )
                		continue;
                	
                    // Clearing is needed here because these lists live across loop iterations
                    // while objects are being skipped.
                    links.clear();
                    nodes.clear();
                    if(connectionIndex.findRoute(arcOf(target), arcref, links, nodes, tempBuffer)==false)
                        continue;
                    // Polygons get an ArrayConnector that keeps both the link and the node lists.
                    if(nodes.size()>1)
                        target.setOwner(new ArrayConnector(this, arcOf(target), target.getBlock(), links, nodes));
                    return true;
                }
                return false;
            }
            default:
                throw new Error("Unsupported baseType in Connector");
        }
    }
    
    /**
     * Connector lookups assume the object's store is a Tile.
     */
    private static Tile arcOf(GeoObject o){
    	return (Tile) o.store;
    }
    
    public final GeoObject getObject(long id) throws RaveException {
    	
        // A fresh buffer means that getObject never disturbs the visit state that next() keeps in
        // the shared field.
        RingTrace.VisitFlags tempBuffer = new RingTrace.VisitFlags();

        // Unpack the id into cluster index, offset and size
        SegmentRouter router = connectionIndex;
        short classId = getClassObject().getId();
        
        // The object id packs a cluster index, an offset and a size. The cluster is matched on
        // index and offset with the size set to 0. For example, an id that unpacks to index 2 and
        // offset 40 selects the entry whose packed address equals pack(2, 40, 0).
        int offset = Cluster2.unpackOffset(id);
        int index = Cluster2.unpackIndex(id);

        // Find the cluster
        Cluster2 cluster = null;
        // Linear search over every router entry; the first match wins.
        for(int i=0; i<router.entries.size();i++){
        	Cluster2 c1 = (Cluster2)router.entries.get(i);
        	if(c1.getPackedAddress() == Cluster2.pack(index, offset, 0)){
        		cluster = c1;
        		break;
        	}
        }

        if (cluster == null){
            throw new RaveException("Internal, tile not found in connector.");
        }

        ClassTable2 classTable = cluster.findTable(classId);

        ServerGeoObject target = new ServerGeoObject();
        DataObject dataObject = DataObject.createRoot(classTable, cluster, Cluster2.unpackSize(id));
        target.copyFrom(dataObject);

        // This check comes after the object has been built, so a missing tile is reported before
        // an incomplete level.
        if (!levelComplete)
            throw new RaveException("Level is incomplete (Connector)");

        GeoObject object = target;

        // Mirrors next(), but an object that the index cannot resolve raises an exception instead
        // of being skipped.
        switch (baseType) {
            case ClassObject.GEO_NODE_TYPE:
            case ClassObject.GEO_POINT_TYPE:
                return object;
            case ClassObject.GEO_LINK_TYPE: {
                ObjectArray connects = new ObjectArray();
                if(connectionIndex.findChain(arcOf(object), Cluster2.unpackSize(object.getId()), connects, tempBuffer)==false)
                    throw new RaveException("Object not found (Connector)");
                if(connects.size()>1)
                    object.setOwner(new ConnectedCluster(this, arcOf(object), object.getBlock(), connects));
                return object;
            }
            case ClassObject.GEO_RING_TYPE: {
                ObjectArray nodes = new ObjectArray();
                ObjectArray links = new ObjectArray();
                if(connectionIndex.findRoute(arcOf(object), Cluster2.unpackSize(object.getId()), nodes, links, tempBuffer)==false)
                    throw new RaveException("Object not found (Connector)");
                if(links.size()>1)
                    object.setOwner(new ConnectedCluster(this, arcOf(object), object.getBlock(), nodes));
                return object;
            }
            case ClassObject.GEO_LINE_TYPE: {
                ObjectArray linkDirs = new ObjectArray();

                int oid = object.getSubobject(0).getInt();
                if(connectionIndex.findChain(arcOf(object), oid, linkDirs, tempBuffer)==false)
                    throw new RaveException("Object not found (Connector)");
                if(linkDirs.size()>1)
                    object.setOwner(new ConnectedCluster(this, arcOf(object), object.getBlock(), linkDirs));
                return object;
            }
            case ClassObject.GEO_POLYGON_TYPE: {
                ObjectArray links = new ObjectArray();
                ObjectArray nodes = new ObjectArray();
                DataObject dobj = object.getSubobject(0); // line array attribute
                // Reads element 0 of the line array directly, with no empty-array or zero check as
                // in next().
                int idAtt = dobj.getArrayValue(0).getInt();
                links.clear();
                nodes.clear();
                if(connectionIndex.findRoute(arcOf(object), idAtt, links, nodes, tempBuffer)==false)
                    throw new RaveException("Object not found (Connector)");
                if(nodes.size()>1)
                    object.setOwner(new ArrayConnector(this, arcOf(object), object.getBlock(), links, nodes));
                return object;
            }

            default:
                // next() throws an Error for an unknown base type, whereas this path raises a
                // RaveException.
                throw new RaveException("Unsupported baseType in Connector");
        }
    }

    @Override
    public final void reset() {
        // Only the visit buffers are cleared. The connection index and levelComplete keep their
        // values until reinitialize().
        super.reset();
        this.tempBuffer.reset();
        this.resultBuffer.reset();
    }
}
