/*
 * Holds one tiled geo dataset and its loading state. load reads the header and root cluster from a
 * BlockSource, then wakes threads blocked in awaitRoot through the shared lock and a status code:
 * 1 while pending, 0 after a good load, 2 after fail with errorMessage set. Type codes and names
 * are looked up in the dataset's own nodes list first, then in TypeRegistry. getIteratorFrom asks
 * the root for tiles covering a box, selects the loaded ones, trims the ClusterCache budget and
 * wraps the tiles in a TileCursor; getIterator calls it repeatedly until that cursor is ready.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.Hashtable;

import prirotor.RaveException;

/**
 * A tiled geo dataset read from a RAVE file.
 */
public final class GeoDataset {
    public static final Object sentinel = TileLoaderRemote.GEODATA_EVENT;
    public static final Logger log = Logger.get("prirotor.GeoDataset");
    short rootKey = 44;
    short headerKey = 41;
    static final Hashtable cache = new Hashtable();
    public final TileLoader tileLoader;
    public final String source;
    private final Object lock = new Object();
    final ObjectList nodes = new ObjectList();
    public double averageRatio;
    public Database database;
    public int depthLimit = 20;
    public boolean cacheEnabled = true;
    /**
     * Read by awaitRoot after it wakes; written by load and fail.
     */
    private short status = 1;
    public String errorMessage = "";
    /**
     * Cluster stored by assignPending; flushPending attaches it to the root and clears it. Both
     * accesses synchronize on this object, not on lock.
     */
    private Cluster pendingRequest;
    short version;
    private short tileCount;
    final ClusterCache budget;
    public Cluster root;
    /**
     * Filled from the header in load; tested by hasBit16, hasBit25 and hasBit26.
     */
    private int flags;
    public boolean preloaded = false;
    int baseIndex = 0;
    int mode = 0;
    public int rootCount = 2;
    /**
     * getRatio divides these arrays axis by axis, so the defaults give 1/200000 on both axes.
     */
    private int[] numerators = new int[]{1, 1};
    private int[] denominators = new int[]{200000, 200000};
    /**
     * getIterator throws as soon as it sees this set during polling.
     */
    boolean closed = false;
    byte keySize = 3;
    short recordKey = 24;
    short indexKey = 47;
    short spareKey = 0;
    /**
     * Last offset applied to the budget, so setOffset can add only the change.
     */
    public int offset = 0;

    public GeoDataset(String s, TileLoader tileLoader, ClusterCache pool, boolean cached) {
        TypeRegistry.ensureInitialized();
        this.tileLoader = tileLoader;
        this.source = s;
        this.flags = 0;
        this.budget = pool;
    }

    private final void fail(String s) {
        synchronized (this.lock) {
            this.status = 2;
            this.errorMessage = s;
            this.lock.notifyAll();
        }
    }

    /**
     * Calls getRoot while holding lock, so a notify sent through fail or load's finally block
     * can't happen before wait begins. If status already left 1 during getRoot, the wait is
     * skipped. The final status is returned.
     */
    public int awaitRoot() {
        synchronized (this.lock) {
            this.status = 1;
            this.tileLoader.getRoot(this.source, new ResponseWriter(this));

            if (this.status == 1) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the status returned may still be 1.
                    log.error("Interrupted while waiting for tileLoader.getRoot()", e);
                }
            }

            return this.status;
        }
    }

    /**
     * Non-negative codes index this dataset's nodes list; negative codes go to TypeRegistry, and
     * an unknown negative code throws IndexOutOfBoundsException.
     */
    public final TypeDescriptor classAt(short typeCode) {
        if (typeCode >= 0) {
            return (TypeDescriptor) this.nodes.elements[typeCode];
        } else {
            TypeDescriptor ut = TypeRegistry.typeForCode(typeCode);

            if (ut == null) {
                throw new IndexOutOfBoundsException();
            } else {
                return ut;
            }
        }
    }

    public final TypeDescriptor classNamed(String name) {
        TypeDescriptor classInfo = this.findClass(name);

        if (classInfo == null) {
            throw new IllegalArgumentException(name);
        } else {
            return classInfo;
        }
    }

    /**
     * Maps a class name to its type code; an unknown name comes out of classNamed as
     * IllegalArgumentException.
     */
    final short classIndex(String name) throws RaveException {
        TypeDescriptor classInfo = this.classNamed(name);

        if (classInfo == null) {
            throw new RaveException("Unknown class name " + name);
        } else {
            return classInfo.typeCode;
        }
    }

    /**
     * Follows nextFieldIndex from 0 until it returns 32767, and the returning call is counted as
     * well. For example, if next(0) is 3 and next(3) is 32767, the count is 2.
     */
    static int countEntries(TypeDescriptor typeInfo) {
        int count = 0;

        for (short i = 0; i != 32767; ++count) {
            i = typeInfo.nextFieldIndex(i);
        }

        return count;
    }

    final boolean hasBit16() {
        return (this.flags & 65536) != 0;
    }

    public final boolean hasBit25() {
        return (this.flags & 33554432) != 0;
    }

    public final boolean hasBit26() {
        return (this.flags & 67108864) != 0;
    }

    private final synchronized void setPending(Cluster v) {
        this.pendingRequest = v;
    }

    /**
     * Attaches a cluster left by assignPending as child 0 of the root, once. Returns whether one
     * was waiting.
     */
    private synchronized boolean flushPending() {
        if (this.pendingRequest == null) {
            return false;
        } else {
            ((TileNode) this.root).attachChild(this.pendingRequest, 0, null);
            this.pendingRequest = null;
            return true;
        }
    }

    /**
     * With caching and bit 25 both off, mode becomes the depth cap in getIteratorFrom. rootCount
     * is the number of axes averaged by load.
     */
    final void setSampling(int count, int mode, int[] numerators, int[] denominators, String idxImg, int start) {
        this.rootCount = count;
        this.mode = mode;
        this.numerators = numerators;
        this.denominators = denominators;
        this.baseIndex = start;
    }

    public static void checkEncoding(EmptyHolder in, String encoding, String expected, String actual) {
        actual.getBytes();
    }

    /**
     * Linear scan that skips null slots; the first name match wins, otherwise TypeRegistry is
     * searched.
     */
    TypeDescriptor findClass(String name) {
        for (int i = 0; i < this.nodes.size; ++i) {
            if (this.nodes.elements[i] != null && ((TypeDescriptor) this.nodes.elements[i]).name.equals(name)) {
                return (TypeDescriptor) this.nodes.elements[i];
            }
        }

        return TypeRegistry.findType(name);
    }

    /**
     * Builds a fresh cursor on every round. lastChange adds up sleep time since the tile count
     * last grew and throws once it passes 20000 ms. Sleeps start at 5 ms and become 50 ms after
     * the 11th sleep, when lastChange first exceeds 50. A reset of lastChange does not shrink the
     * wait again.
     */
    public final Cursor2 getIterator(String className, int[] xs, int[] ys, int levels) throws RaveException {
        int lastChange = 0;
        int maxClusterCount = 0;
        TileBounds bounds = new TileBounds();
        int wait = 5;

        // Polls until the cursor is ready; the timeout restarts whenever more tiles show up.
        Cursor2 it;
        int n;
        while (!(it = this.getIteratorFrom(className, xs, ys, levels, bounds)).isReady(levels)) {
            // getIteratorFrom only returns TileCursor instances, so this cast holds.
            if ((n = ((TileCursor) it).tiles.size) > maxClusterCount) {
                lastChange = 0;
                maxClusterCount = n;
            }

            if (lastChange > 20000) {
                throw new RaveException("Timeout in getIterator (level=" + it.getLevel() + ")");
            }

            if (this.closed) {
                throw new RaveException("Dataset closed");
            }

            try {
                Thread.sleep(wait);
                if ((lastChange += wait) > 50) {
                    wait = 50;
                }
            } catch (Exception e) {
            }
        }

        return it;
    }

    /**
     * Resolves the class name to a code, then builds a TileCursor over the tiles found.
     */
    public final Cursor2 getIteratorFrom(String className, int[] xs, int[] ys, int levels, TileBounds outBox) throws RaveException {
        short typeIndex = this.classIndex(className);
        int maxDepth;
        if (outBox == null) {
            outBox = new TileBounds();
        }

        // The depth cap comes from the type descriptor, unless caching and bit 25 are both off, in
        // which case mode is used.
        if (this.cacheEnabled || this.hasBit25()) {
            TypeDescriptor typeInfo = this.classAt(typeIndex);
            maxDepth = typeInfo.depth;
        } else {
            maxDepth = this.mode;
        }

        boolean isComplete = true;
        // Tile requests go out only if the dataset is not preloaded and bit 26 is clear; otherwise
        // isComplete stays true.
        if (!this.preloaded && !this.hasBit26()) {
            isComplete = ((TileNode) this.root).requestTiles(levels, xs, ys, outBox);
        }

        // With bit 26 set, a cluster waiting from assignPending is attached in place of requesting
        // tiles.
        if (this.hasBit26()) {
            this.flushPending();
        }

        ObjectList tiles = new ObjectList();
        int actualLevel = levels;
        int[] percentageWrapper = new int[1];
        boolean fits = WebMapUtils.boundsOverlap(xs, ys, ((TileNode) this.root).getMinBounds(), ((TileNode) this.root).getMaxBounds());
        // Selection runs only when levels is within the depth cap and the box overlaps the root
        // bounds; otherwise the cursor gets an empty tile list.
        if (levels <= maxDepth && fits) {
            int startAccessCount = this.budget.getAccessCount();
            ((TileNode) this.root).selectTiles(tiles, levels, xs, ys, this.depthLimit, this.budget, percentageWrapper);
            // The first tile's rootLevel becomes the level, unless the request was complete and
            // bit 25 is set.
            if (tiles.size != 0 && (!isComplete || !this.hasBit25())) {
                actualLevel = ((TileNode) tiles.elements[0]).rootLevel;
            } else {
                actualLevel = levels;
            }

            if (!this.hasBit26()) {
                // A selection reporting 100 percent also counts as complete.
                isComplete = isComplete || percentageWrapper[0] == 100;
                // Eviction scales with the accesses made during selection. With actualLevel 5 and
                // levels 3, the factor is 1.2 × 4 = 4.8, so 10 new accesses evict 48.
                float pageFootprints = 1.2F * (float) (1 << actualLevel - levels);
                int total = this.budget.getAccessCount();
                this.budget.evict((int) (pageFootprints * (float) (total - startAccessCount)));
            }
        }

        return new TileCursor(tiles, typeIndex, actualLevel, this, xs, ys, isComplete, this.cacheEnabled);
    }

    /**
     * Example: the defaults 1 and 200000 give 0.000005.
     */
    public final double getRatio(int axis) {
        return (double) this.numerators[axis] / (double) this.denominators[axis];
    }

    /**
     * Binds the root's record of type rootKey; if that record is absent, an unbound empty cursor
     * is returned.
     */
    public final DataCursor getMetadata() {
        InstanceData record = this.root.findRecordByType(this.rootKey);
        if (record != null) {
            DataCursor result = new DataCursor();
            result.bindAll(record, this.root, (short) 0, 0, (short) 0, null);
            return result;
        } else {
            return new DataCursor();
        }
    }

    /**
     * Adds only the change: a budget of 1000 with old offset 100 and new offset 250 becomes 1150.
     */
    public final void setOffset(int offset) {
        this.budget.setBudget(this.budget.getBudget() + offset - this.offset);
        this.offset = offset;
    }

    /**
     * The header is 12 bytes: a 32-bit magic, 32-bit flags, a 16-bit version and a 16-bit tile
     * count.
     */
    public static void load(GeoDataset self, BlockSource source) {
        try {
            BitReader s = new BitReader();

            try {
                source.readInto(s, 12);
                // file magic
                int magic = s.readBits(32);
                if (magic != 1702257010) {
                    throw new RaveException("Not a valid RAVE file!");
                }

                self.flags = s.readBits(32);
                self.version = (short) s.readBits(16);
                self.tileCount = (short) s.readBits(16);
                // Odd versions above 1 drop by one before the range check, so version 5 checks as
                // 4 and passes, while 6 is rejected.
                boolean corruptVersion = self.version > 1 && self.version / 2 << 1 != self.version;
                int vCheck = self.version;
                if (corruptVersion) {
                    --vCheck;
                }

                if (vCheck <= 0 || vCheck > 4 || self.tileCount < 0) {
                    throw new RaveException("Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
                }
            } catch (RaveException e) {
                self.fail(e.getMessage());
                return;
            }

            // The root is built only once; bit 25 decides whether it is a TileNode or a MapTile.
            if (self.root == null) {
                self.root = self.hasBit25() ? TileNode.create(self) : MapTile.newRoot(self);
            }

            try {
                self.root.read(self, source);
            } catch (RaveException e) {
                log.error("root cluster setup failed: " + e.getMessage());
                self.fail(e.getMessage());
                return;
            }

            // averageRatio is the mean of getRatio over the first rootCount axes, so rootCount
            // must not exceed the length of either ratio array.
            double sumRatio = 0.0D;

            for (int i = 0; i < self.rootCount; ++i) {
                sumRatio += self.getRatio(i);
            }

            self.averageRatio = sumRatio / (double) self.rootCount;
            self.status = 0;
        } finally {
            // Notifies on every exit, including failures and unchecked exceptions, so threads in
            // awaitRoot always wake.
            synchronized (self.lock) {
                self.lock.notifyAll();
            }
        }

    }

    /**
     * Static entry points that forward to the private fail and setPending.
     */
    public static void failWith(GeoDataset self, String message) {
        self.fail(message);
    }

    public static void assignPending(GeoDataset self, Cluster newCluster) {
        self.setPending(newCluster);
    }
}
