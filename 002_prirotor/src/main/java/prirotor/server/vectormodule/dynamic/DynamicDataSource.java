package prirotor.server.vectormodule.dynamic;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.WritableDataObject;

/**
 * Source of dynamic data that accepts new data objects during requests and returns database ids
 * for them.
 */
public interface DynamicDataSource {
    /**
     * Called when dynamic receiver is initialized.
     *
     * @param path the path (as it should be in the web map config file)
     * @param bounds [left,bottom,right,top] coordinates in map units
     */
    void config(String path, String name, Properties props, double[] bounds) throws Exception;

    /**
     * Append data objects to the receiver.
     *
     * @param obj The data objects (cannot be null)
     * @return the database identifiers for the data objects in the same order.
     */
    public int[] addData(HttpServletRequest req, WritableDataObject[] obj) throws Exception;
}
