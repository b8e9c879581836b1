/*
 * Holds the decoded data of one numbered part of a route: the constructor binds an empty
 * ClassTable2 to a shared attribute schema, loadData later fills it from a byte array, and the
 * accessors read per-segment arrays out of that table by fixed slot. Segments are addressed by
 * index; segment lengths, times, types, directions and names are parallel arrays, and a cumulative
 * offset array maps each segment to its range of coordinates. Accessors expect ready() to be true,
 * since the table's arrays exist only after a successful load.
 */
package prirotor;

import prirotor.server.impl.BitReader2;
import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.TypeRegistry;

public final class RoutePart {

    public final static byte FERRY       = 10;
    public final static byte ROUNDABOUT  = 11;
    public final static byte RAMP        = 12;
    public final static byte END         = 13;
    public final static byte VIA         = 14;
    public final static byte UNDEFINED   = 15;

    private final Route route;
    
    private final int partNumber;
    ClassTable2 data;
    boolean loaded;

    private static ClassObject classObject;

    /**
     * Builds the schema once for all parts; being static synchronized, concurrent first
     * constructions cannot both build it, and the field is assigned only after every attribute is
     * added.
     */
    private static synchronized void initClassObject() {
	if (classObject!=null)
	    return;
	ClassObject x = new ClassObject("RoutePart", (short) 2);
	x.addObjectAttribute("length", TypeRegistry.getType(0));
	x.addObjectAttribute("time", TypeRegistry.getType(0));
	x.addObjectAttribute("seqno", TypeRegistry.getType(2));
	x.addObjectAttribute("type", TypeRegistry.getType(2));
	x.addObjectAttribute("startDir", TypeRegistry.getType(2));
	x.addObjectAttribute("endDir", TypeRegistry.getType(2));
	x.addObjectAttribute("name", TypeRegistry.getTypeByName("string"));
	x.addObjectAttribute("point", TypeRegistry.getType(0));
	x.addObjectAttribute("x", TypeRegistry.getType(0));
	x.addObjectAttribute("y", TypeRegistry.getType(0));
	classObject = x;
    }

    /**
     * The part starts unloaded; ready() stays false until loadData decodes the table.
     */
    RoutePart(Route route, int partNumber) {
	initClassObject();
	this.partNumber = partNumber;
	this.route = route;
	loaded = false;
	data = new ClassTable2();
	data.init(classObject);
    }

    /**
     * @return ready
     */
    public final boolean ready() {
	return loaded;
    }

    /**
     * @return number
     */
    public final int number() {
	return partNumber;
    }

    public final boolean existsWithinBounds(int x0, int y0, int x1, int y1) {
	return route.isInBox(partNumber, x0, y0, x1, y1);
    }

    public final int[] getXPoints() {
	return (int[]) data.values[9];
    }

    public final int[] getYPoints() {
	return (int[]) data.values[10];
    }

    /**
     * @return int
     */
    public final int getSegmentCount() {
	// The length array has one entry per segment, so its size is the segment count.
	return ((int[]) data.values[0]).length;
    }

    /**
     * Return the name of the given segment.
     * @param index
     * @return String
     */
    public final String getName(int index) {
	return DataObject.create(data, (short) 6, null, index+1).getString();
    }

    /**
     * @param index
     * @return int
     */
    public final int getLength(int index) {
	return ((int[]) data.values[0])[index];
    }

    /**
     * @param index
     * @return int
     */
    public final int getTime(int index) {
	return ((int[]) data.values[1])[index];
    }

    /**
     * @param index
     * @return short
     */
    public final short getType(int index) {
	return ((short[]) data.values[3])[index];
    }

    /**
     * @param index
     * @return short
     */
    public final short getStartDirection(int index) {
	return ((short[]) data.values[4])[index];
    }

    /**
     * @param index
     * @return short
     */
    public final short getEndDirection(int index) {
	return ((short[]) data.values[5])[index];
    }

    /**
     * @param index
     * @return int
     */
    public final int getPointsBegin(int index) {
	// Offsets are cumulative end indices, so segment i spans offsets[i-1] up to but not including
	// offsets[i]; with offsets {3,7}, segment 0 covers points 0 to 2 and segment 1 covers points 3
	// to 6.
	int[] offsets = (int[]) data.values[8];
	if (index==0) {
	    return 0;
	}
	return offsets[index-1];
    }

    /**
     * @param index
     * @return int
     */
    public final int getPointsEnd(int index) {
	int[] offsets = (int[]) data.values[8];
	return offsets[index];
    }

    /**
     * Called when the data of this part has been delivered.
     * 
     * @param input
     */
    public final void loadData(byte[] input) {
	// Data arriving after the route was closed is dropped without touching the table or notifying.
	if (route.isClosed()) {
	    return;
	}
	BitReader2 s = new BitReader2();
	s.feed(input, 0, input.length);
	try {
	    data.readData(s);
	    // Set only after readData succeeds, so a failed decode leaves the part not ready.
	    loaded = true;
	} catch (RaveException e) {
	    Route.LOG.error(e.getMessage() + " Route closed.");
	    route.close();
	}
	// Notified on success and on failure alike, so anything waiting on the load can recheck and
	// see either the data or the closed route.
	route.notifyDataLoaded();
    }

}
