package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class TileProcessor implements Runnable
{
    /**
     * Base name for the tiles.
     */
    private final String name;

    /**
     * The store we are presently working in.
     */
    public BaseReader tileStore;

    /**
     * Scale resolution compensation depending on latitude. If enabled, the tile width is multiplied with the cosine of the latitude at the middle of each
     * tile.
     */
    private boolean latitudeCompensation = false;

    /**
     * minimum X coordinate for the job
     */
    private final double xmin;
    /**
     * minimum Y coordinate for the job
     */
    private final double ymin;
    /**
     * maximum X coordinate for the job
     */
    private final double xmax;
    /**
     * maximum Y coordinate for the job
     */
    private final double ymax;
    private final double cellWidth;
    private final double cellHeight;

    /**
     * Resolution of the tiles.
     */
    private final double resolution;
    private final int tileHeight;
    private final int columns;
    private final int rows;
    private static final Logger log = LogManager.getLogger("com.mivalor.areafiltering.TileProcessor");

    public TileProcessor(ConfigNode config) throws ConfigException2
    {
        this.name = config.getValue("name", "unnamed");
        this.xmin = getRequiredDouble(config, "xmin");
        this.ymin = getRequiredDouble(config, "ymin");
        this.xmax = getRequiredDouble(config, "xmax");
        this.ymax = getRequiredDouble(config, "ymax");
        
        this.resolution = getRequiredDouble(config, "resolution");

        double tileSize = getRequiredDouble(config, "tileSize");

        // The small subtraction keeps an exact fit from adding a column through rounding. For
        // example, width 1000 with resolution 1 and tileSize 100 gives exactly 10 columns, not 11.
        this.columns = (int)Math.ceil((this.xmax - this.xmin) / (this.resolution * tileSize) - 0.000000001);
        this.rows = (int)Math.ceil((this.ymax - this.ymin) / (this.resolution * tileSize) - 0.000000001);
        // Cells are stretched to cover the extent exactly, so cellWidth may be slightly less than
        // resolution*tileSize. For example, width 950 with a step of 100 gives 10 columns of 95.
        this.cellWidth = (this.xmax - this.xmin) / this.columns;
        this.cellHeight = (this.ymax - this.ymin) / this.rows;
        // The pixel height follows from the stretched cell height. For example, a cell height of
        // 95 at resolution 1 gives 95 pixels.
        this.tileHeight = (int)Math.round(this.cellHeight / resolution);

        this.latitudeCompensation = config.getValue("latitudeResolutionCompensation", this.latitudeCompensation);
    }
    
    private static double getRequiredDouble(ConfigNode config, String name) throws ConfigException2
    {
        if (config.hasValue(name)) {
            return config.getValue(name, 0.0);
        }
        else {
            throw new ConfigException2("Missing parameter " + name + " in TileProducer");
        }
    }

    public final void processAll()
    {
        log.trace("Processing " + this.columns + "x" + this.rows + " tiles");
        int r = this.columns * this.rows;
        for (int i = 0; i < r; i++) {
            this.processTile(i);
        }
    }

    /**
     * Creates the data for one tile.
     *
     * @param i linear index of the tile, counted row by row
     */
    private void processTile(int i)
    {
        // The tile index splits into column k and row i/columns. For example, with 4 columns index
        // 9 is column 1, row 2.
        int j = i / this.columns;
        j *= this.columns;
        int k = i - j;
        Envelope2 tile = new Envelope2(this.xmin + this.cellWidth * k, this.ymin + this.cellHeight * (i / this.columns), this.xmin + this.cellWidth * (k + 1), this.ymin + this.cellHeight
            * (i / this.columns + 1));
        String name = this.tileName(i);

        double scaling = 1.0;
        if (this.latitudeCompensation) {
            // The tile's y center is treated as a latitude in degrees. At 60 degrees the cosine is
            // 0.5, halving the pixel width.
            scaling = Math.cos((tile.y + tile.height / 2.0) * Math.PI / 180.0);
        }

        // Adding 0.4 before truncating rounds up only from a fraction of .6, so a width of 99.6
        // gives 100 and 99.5 gives 99.
        int w = (int)(this.cellWidth * this.tileHeight / this.cellHeight * scaling + 0.4);
        log.trace("Processing tile " + name + ", at " + tile.x + ", " + tile.y + ", " + (tile.x + tile.width) + ", " + (tile.y + tile.height) + ", using tile size "
            + w + "x" + this.tileHeight);
        long startTime = System.currentTimeMillis();
        try {
            this.tileStore.createAccessors(tile, w, this.tileHeight, name);
        }
        catch (GeoUtils.TableFullException exc) {
            log.trace("WARNING: Too many categories, retrying by splitting in 2x2");
            this.splitTile(tile, w, name, 2);
        }
        catch (ConfigException2 exc) {
            log.trace("Tile quick skipped");
        }
        long endTime = System.currentTimeMillis();
        log.trace("Done tile " + name + "," + "in " + (endTime - startTime) + "ms");
    }

    /**
     * Tile splitter, used to fallback when a tile has too many categories and fails. Each sub-tile will be attempted, and if still not successful, the
     * whole tile is split further and retried.
     *
     * @param baseTile rectangular tile area data was read for
     * @param w base tile width in pixels
     * @param name filename for the data tiles, without any type-specific identifiers
     * @param split current sub-division. Splitting is always square, with the tile area area split into split*split regions
     */
    private void splitTile(Envelope2 baseTile, int w, String name, int split)
    {
        // Repeat until split is deep enough
        boolean jumpRetry = false;
        do {
            // Each attempt starts with a forward call on the store for this tile name, before any
            // sub-tile is written.
            this.tileStore.forward(name);

            double subWidth = baseTile.width / split;
            double subHeight = baseTile.height / split;
            // The sub-tile size is rounded up, e.g. 101 pixels split 2 ways gives 51, so together
            // the sub-tiles cover at least the full width.
            int subPixelWidth = (w + split - 1) / split;
            int subPixelHeight = (this.tileHeight + split - 1) / split;

            // Give up when sub-tiles get smaller than 20 pixels
            if (subPixelWidth < 20 || subPixelHeight < 20) {
                // This stops the doubling; an unchecked exception leaves this thread to the
                // caller's error handling.
                throw new RuntimeException("Too many categories in a small area. Try increasing the resolution.");
            }

            jumpRetry = false;
            for (int j = 0; j < split; j++) {
                for (int i = 0; i < split; i++) {
                    Envelope2 subTile = new Envelope2(baseTile.x + subWidth * i, baseTile.y + subHeight * j, baseTile.x + subWidth * (i + 1), baseTile.y + subHeight
                        * (j + 1));

                    log.trace("Processing splitted tile at " + subTile.x + ", " + subTile.y + ", " + (subTile.x + subTile.width) + ", " + (subTile.y + subTile.height)
                        + ", using tile size " + subPixelWidth + "x" + subPixelHeight);

                    // If the store is too full, retry the whole tile with a finer split
                    try {
                        log.trace("Processing splitted tile " + name + ", at " + subTile.x + ", " + subTile.y + ", " + (subTile.x + subTile.width) + ", " + (subTile.y
                            + subTile.height) + ", " + subPixelWidth + "x" + subPixelHeight);
                        this.tileStore.createAccessors(subTile, subPixelWidth, subPixelHeight, name);
                    }
                    catch (GeoUtils.TableFullException exc) {
                        // A failure in any sub-tile doubles the split and restarts the whole tile,
                        // so 2 becomes 4, then 8, until the 20 pixel limit is reached.
                        split = 2 * split;
                        jumpRetry = true;

                        log.trace("WARNING: Too many categories, retrying by splitting in " + split + "x" + split);
                        break;
                    }
                    catch (ConfigException2 exc) {
                        log.trace("Tile quick skipped");
                    }
                }

                // Leave both loops when a retry is needed
                if (jumpRetry) {
                    break;
                }
            }
        }
        while (jumpRetry);
    }

    /**
     * Returns a file base tile name for a tile, built from its column index (left to right) and row index.
     *
     * @param i linear index of the tile, counted row by row
     */
    private String tileName(int i)
    {
        int j = i / this.columns;
        j *= this.columns;
        int k = i - j;

        return this.name + '-' + k + '-' + (i / this.columns);
    }

    @Override
    public final void run()
    {
        JobCounter parent = new JobCounter();
        int curIndex = parent.next();
        int errors = 0;
        int max = this.columns * this.rows;

        while (curIndex < max) {
            try {
                this.processTile(curIndex);
                curIndex = parent.runJob(0, curIndex, "");
                errors = 0;
            }
            catch (Exception exc) {
                log.error("ERROR: failed making tile " + this.tileName(curIndex) + ", " + exc);
                System.out.println("Failed job " + curIndex);
                // Count repeated failures, if 3 in a row terminate thread.
                errors++;
                // A successful tile resets the count, so only three failures in a row end the
                // thread.
                if (errors >= 3) {
                    log.trace("A thread have failed for 3 times, interrupting execution.");
                    return;
                }
                curIndex = parent.next();
            }
        }

        JobCounter.reportJob(curIndex);
    }
}
