/*
 * Holds one map dataset. It reads the stream header and root cluster, reports how the load ended
 * to waiting threads, and answers spatial queries. awaitRoot sets the state to pending (1), asks
 * the tile loader for the root with a TileResultHandler and blocks on waitLock. load, setError and
 * fail then set state 0 (loaded) or 2 (failed) and notify that lock. Header flags choose the root
 * type and how queries run. getIterator polls getIteratorWith, which collects matching tiles from
 * the root GridNode into a RingIterator and trims the cluster cache afterwards.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.Hashtable;

import prirotor.RaveException;

public final class GeoDataset {
    public static final Object LOCK = TileLoaderRemoteHelper.GEODATA_EVENT;
    public static final Logger log = Logger.get("prirotor.GeoDataset");
    short tagKey = 44;
    short dimensionTag = 41;
    static final Hashtable cache = new Hashtable();
    /**
     * Cluster cache whose use count getIteratorWith measures and trims, and whose maximum size
     * setLevelBudget shifts.
     */
    final ClusterCache budget;
    public final TileLoader tileLoader;
    public final String url;
    private final Object waitLock = new Object();
    /**
     * Schemas indexed by non-negative class code; slots may be null, and findClass skips them.
     */
    final ObjectList levels = new ObjectList();
    public double average;
    public ClusterRoot root;
    public int tolerance = 20;
    public boolean useCache = true;
    /**
     * Guarded by waitLock: 1 while pending, 0 after a successful load, 2 after an error.
     */
    private short state = (short)1;
    public String error = "";
    /**
     * Handed over by setCluster and attached by flushPending, both under this object's monitor
     * rather than waitLock.
     */
    private Cluster pendingCluster;
    short version;
    private short clusterCount;
    public Cluster clusters;
    /**
     * Header bits read by load; 0 until then, so every flag test is false before loading.
     */
    private int flags;
    public boolean ready = false;
    int shift = 0;
    int level = 0;
    public int levelCount = 2;
    /**
     * getScale divides these pairwise; setConfig replaces both arrays by reference, without
     * copying.
     */
    private int[] scaleNum = {1, 1};
    private int[] scaleDen = {200000, 200000};
    boolean closed = false;
    byte indexWidth = 3;
    short headerBits = 24;
    short recordCode = 47;
    short padding = 0;
    public int currentLevel = 0;

    public GeoDataset(String url, TileLoader tileLoader, ClusterCache cache, boolean ready) {
        super();
        TypeRegistry.initialize();
        this.tileLoader = tileLoader;
        this.url = url;
        this.flags = 0;
        this.budget = cache;
    }

    /**
     * Records the message and state 2 under waitLock and wakes every thread blocked in awaitRoot.
     */
    private final void setError(String err) {
        Object object = this.waitLock;
        synchronized (object) {
            this.state = (short)2;
            this.error = err;
            this.waitLock.notifyAll();
        }
    }

    /**
     * Returns the state after the root request: 0, 2, or still 1, for example after an interrupt.
     * Holding waitLock across getRoot means another thread's notify cannot fall between the state
     * check and wait(), since it must take the lock first. If the state already changed during
     * getRoot, the wait is skipped.
     */
    public int awaitRoot() {
        short result;
        Object object = this.waitLock;
        synchronized (object) {
            this.state = (short)1;
            this.tileLoader.getRoot(this.url, new TileResultHandler(this));
            if (this.state == 1) {
                try {
                    this.waitLock.wait();
                }
                catch (InterruptedException e) {
                    log.error("Interrupted while waiting for tileLoader.getRoot()", e);
                }
            }
            result = this.state;
        }
        return result;
    }

    /**
     * Negative codes go to TypeRegistry and throw IndexOutOfBoundsException when unknown;
     * non-negative codes index levels directly and may yield a null slot.
     */
    public final Schema getClassAt(short code) {
        if (code < 0) {
            Schema t;
            if ((t = TypeRegistry.getTypeByCode(code)) != null) {
                return t;
            }
            throw new IndexOutOfBoundsException();
        }
        return (Schema) this.levels.items[code];
    }

    /**
     * Throws IllegalArgumentException carrying the name when neither levels nor TypeRegistry has
     * it.
     */
    public final Schema getClassByName(String name) {
        Schema s;
        if ((s = findClass(name)) != null) {
            return s;
        }
        throw new IllegalArgumentException(name);
    }

    final short getClassId(String name) throws RaveException {
        Schema s;
        if ((s = getClassByName(name)) != null) {
            return s.code;
        }
        throw new RaveException(new StringBuffer("Unknown class name ").append(name).toString());
    }

    /**
     * Counts nextClass calls from 0 until one returns Short.MAX_VALUE, that last call included: if
     * nextClass(0) is 3 and nextClass(3) is Short.MAX_VALUE, the result is 2.
     */
    static int countClasses(Schema table) {
        int count = 0;
        short prev = 0;
        while (prev != Short.MAX_VALUE) {
            prev = table.nextClass(prev);
            ++count;
        }
        return count;
    }

    /**
     * This test and the next two each check one header flag bit (bits 16, 25 and 26 from zero).
     */
    final boolean isClusterEnabled() {
        if ((this.flags & 65536) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasSpatialIndex() {
        return (this.flags & 0x2000000) != 0;
    }

    public final boolean hasStatistics() {
        return (this.flags & 67108864) != 0;
    }

    private final synchronized void setPendingCluster(Cluster c) {
        this.pendingCluster = c;
    }

    /**
     * Attaches the pending cluster as child 0 of the root GridNode and clears it; false when
     * nothing is pending.
     */
    private synchronized boolean flushPending() {
        if (this.pendingCluster == null) {
            return false;
        }
        ((GridNode) this.clusters).attachChild(this.pendingCluster, 0, null);
        this.pendingCluster = null;
        return true;
    }

    final void setConfig(int levels, int mode, int[] num, int[] dim, String label, int shift) {
        this.levelCount = levels;
        this.level = mode;
        this.scaleNum = num;
        this.scaleDen = dim;
        this.shift = shift;
    }

    public static void checkBytes(EmptyTileSet ts, String name, String label, String url) {
        try {
            if (false) {
                throw (IOException) null;
            }
            url.getBytes();
            return;
        }
        catch (IOException ioe) {
            return;
        }
    }

    Schema findClass(String name) {
        int i = 0;
        while (i < this.levels.size) {
            if (this.levels.items[i] != null && ((Schema) this.levels.items[i]).name.equals(name)) {
                return (Schema) this.levels.items[i];
            }
            ++i;
        }
        return TypeRegistry.findType(name);
    }

    /**
     * n counts milliseconds slept since the ring count last grew and resets on growth. The sleep
     * starts at 5 ms and becomes 50 ms once n passes 50 (after eleven sleeps, n = 55). n above
     * 20000 throws. The same SpatialBlock goes to every poll.
     */
    public final RaveIterator getIterator(String className, int[] fromCoords, int[] toCoords, int level) throws RaveException {
        int n = 0;
        int count = 0;
        SpatialBlock block = new SpatialBlock();
        int timeout = 5;
        RaveIterator ri;
        // Poll until the iterator is complete; the time limit restarts whenever more tiles have arrived
        while (!(ri = this.getIteratorWith(className, fromCoords, toCoords, level, block)).isDone(level)) {
            // getIteratorWith only returns RingIterator, so the cast holds; a growing ring list
            // counts as progress.
            int size = ((RingIterator) ri).ringList.size;
            if (size > count) {
                n = 0;
                count = size;
            }
            if (n > 20000) {
                throw new RaveException(new StringBuffer("Timeout in getIterator (level=").append(ri.getLevel()).append(")").toString());
            }
            if (this.closed) {
                throw new RaveException("Dataset closed");
            }
            // A failed or interrupted sleep is ignored and polling continues.
            try {
                Thread.sleep(timeout);
                if ((n += timeout) > 50) {
                    timeout = 50;
                }
            }
            catch (Exception e) {}
        }
        return ri;
    }

    public final RaveIterator getIteratorWith(String geoClass, int[] min, int[] max, int level, SpatialBlock block) throws RaveException {
        int maxLevel;
        short code = this.getClassId(geoClass);
        if (block == null) {
            block = new SpatialBlock();
        }
        // Without caching and without the spatial-index flag, the dataset-wide level caps the
        // query; otherwise the class's own maxLevel does.
        if (!this.useCache && !this.hasSpatialIndex()) {
            maxLevel = this.level;
        } else {
            maxLevel = this.getClassAt(code).maxLevel;
        }
        boolean incomplete = true;
        // incomplete stays true unless tile requests run, which needs the dataset not ready and
        // the statistics flag clear.
        if (!this.ready && !this.hasStatistics()) {
            incomplete = ((GridNode) this.clusters).requestTiles(level, min, max, block);
        }
        if (this.hasStatistics()) {
            this.flushPending();
        }
        ObjectList rings = new ObjectList();
        int extentMax = level;
        int[] visited = new int[1];
        // Tiles are collected only when the query box overlaps the root's extent and level is
        // within maxLevel; otherwise the iterator gets an empty list and extentMax stays at level.
        if (WebMapUtils.boundsIntersect(min, max, ((GridNode) this.clusters).getMinCoords(), ((GridNode) this.clusters).getMaxCoords()) && level <= maxLevel) {
            int before = this.budget.getUseCount();
            ((GridNode) this.clusters).collectTiles(rings, level, min, max, this.tolerance, this.budget, visited);
            // The first collected tile's rootLevel becomes the iterator's level when collection is
            // complete or the spatial-index flag is clear.
            if (rings.size != 0 && (!incomplete || !this.hasSpatialIndex())) {
                extentMax = ((GridNode) rings.items[0]).rootLevel;
            }
            if (!this.hasStatistics()) {
                // visited[0] equal to 100 also marks the result incomplete.
                incomplete = incomplete || visited[0] == 100;
                // Trims by a multiple of the uses this collection added: with extentMax two above
                // level, scale is 4 × 1.2 = 4.8, so 10 new uses trim 48.
                float scale = ((float)(1 << extentMax - level)) * 1.2f;
                this.budget.trim((int)(scale * (float)(this.budget.getUseCount() - before)));
            }
        }
        RingIterator ri = new RingIterator(rings, code, extentMax, this, min, max, incomplete, this.useCache);
        return ri;
    }

    public final double getScale(int index) {
        return ((double)this.scaleNum[index]) / ((double)this.scaleDen[index]);
    }

    /**
     * Binds to row 0 of the root's table for tagKey (44) when present, else returns an unbound
     * DataObject; clusters must be set first.
     */
    public final DataObject newGeometry() {
        PrimitiveTable p;
        if ((p = this.clusters.findEntry(tagKey)) != null) {
            DataObject r = new DataObject();
            r.assign(p, this.clusters, (short)0, 0, (short)0, null);
            return r;
        }
        return new DataObject();
    }

    /**
     * Moves the maximum by the change in lod only: from max 100 and level 0, lod 5 gives 105, then
     * lod 3 gives 103.
     */
    public final void setLevelBudget(int lod) {
        this.budget.setMaxSize(this.budget.getMaxSize() + lod - this.currentLevel);
        this.currentLevel = lod;
    }

    /**
     * Reads 12 header bytes: 32 bits compared with a fixed constant, 32 flag bits, a 16-bit
     * version and a 16-bit cluster count. The finally block notifies waitLock on every exit; only
     * full success sets state 0.
     */
    public static void load(GeoDataset ds, StreamSource stream) {
        try {
            try {
                int version;
                BitReader b = new BitReader();
                stream.readInto(b, 12);
                if ((version = b.readBits(32)) != 1702257010) {
                    throw new RaveException("Not a valid RAVE file!");
                }
                ds.flags = b.readBits(32);
                ds.version = (short)b.readBits(16);
                ds.clusterCount = (short)b.readBits(16);
                // isOracle is true for odd versions above 1, whose base is one lower: 3 gives 2
                // and 5 gives 4, while 1 stays 1 and 6 is rejected.
                boolean isOracle = ds.version > 1 && ds.version / 2 << 1 != ds.version;
                int baseVersion = ds.version;
                if (isOracle) {
                    --baseVersion;
                }
                // A cluster count read as a negative short is rejected too.
                if (baseVersion <= 0 || baseVersion > 4 || ds.clusterCount < 0) {
                    throw new RaveException("Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
                }
            }
            catch (RaveException e) {
                ds.setError(e.getMessage());
                return;
            }
            // An existing root is reused; otherwise the spatial-index flag picks
            // GridNode.createRoot over Tile.create.
            if (ds.clusters == null) {
                ds.clusters = ds.hasSpatialIndex() ? GridNode.createRoot(ds) : Tile.create(ds);
            }
            try {
                ds.clusters.load(ds, stream);
            }
            catch (RaveException e) {
                log.error(new StringBuffer("root cluster setup failed: ").append(e.getMessage()).toString());
                ds.setError(e.getMessage());
                return;
            }
            // Mean scale over levelCount levels; with the defaults of 1/200000 for two levels,
            // average is 0.000005.
            double avg = 0.0;
            for (int i = 0; i < ds.levelCount; ++i) {
                avg += ds.getScale(i);
            }
            ds.average = avg / (double)ds.levelCount;
            ds.state = (short)0;
        }
        finally {
            synchronized (ds.waitLock) {
                ds.waitLock.notifyAll();
            }
        }
    }

    /**
     * These static methods let other classes reach the private setError and setPendingCluster.
     */
    public static void fail(GeoDataset geoDataset, String msg) {
        geoDataset.setError(msg);
    }

    public static void setCluster(GeoDataset geoDataset, Cluster c) {
        geoDataset.setPendingCluster(c);
    }
}
