package prirotor.server.vectormodule;

import java.util.Properties;

/**
 * Interface that can be implemented to control access to the vectorTile server.
 */
public interface VectorServiceAccessController {
    public void config(Properties props) throws Exception;

    /**
     * Returns an int result for the open request; uId identifies the user asking for the database.
     */
    public int openDatabase(int requestId, long uId, String db);

    public int openDataset(int requestId, String db, String dataset);

    /**
     * Bounds are given as min and max on each axis for the tile at the given level.
     */
    public int readTile(int requestId, String db, String dataset, int level,
            double minX, double minY, double maxX, double maxY);
}
