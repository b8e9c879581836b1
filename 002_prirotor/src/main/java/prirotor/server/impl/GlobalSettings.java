/*
 * Static limits for the server, each with a built-in default that, for some limits, depends on
 * mode unless a non-negative configured value overrides it. load reads three limits and the shape
 * zip entry cap from a ConfigNode, and the getters fall back to the built-in numbers while a value
 * is still -1. mode starts at MODE_DEFAULT and is not changed in this class.
 */
package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;

import prirotor.misc.ConfigNode;

public final class GlobalSettings
{
	public static int MODE_DEFAULT = 0;
	public static int MODE_EXTENDED = 1;

	static
	{
		LogManager.getLogger("com.mivalor.geoanalytics.GlobalSettings");
	}

	private static int mode = MODE_DEFAULT;

    /**
     * -1 means unset; any non-negative value, 0 included, replaces the default.
     */
    private static int maxPoints = -1;
    private static int maxDefaultDatasetSize = -1;
    private static int maxRoutes = -1;
    private static int maxRoutesPlus = -1;
    /**
     * Defaults to 2^30.
     */
    private static long maxShapeZipEntrySize = 1073741824L;

    /**
     * Missing keys keep their current value because that value is passed as the fallback. For the
     * zip entry size, a ConfigException2 leaves the old value in place, and a negative setting
     * means no limit, stored as Long.MAX_VALUE.
     */
    public static void load(ConfigNode node)
    {
        maxDefaultDatasetSize = node.getValue("maxDefaultDatasetSize", maxDefaultDatasetSize);
        maxRoutes = node.getValue("maxRoutes", maxRoutes);
        maxRoutesPlus = node.getValue("maxRoutesPlus", maxRoutesPlus);
        if(node.hasValue("maxShapeZipEntrySize"))
        {
            try
            {
                maxShapeZipEntrySize = Long.parseLong(node.getValue("maxShapeZipEntrySize"));
            }
            catch(ConfigException2 ignore) {}
            if(maxShapeZipEntrySize < 0L)
                maxShapeZipEntrySize = 0x7fffffffffffffffL;
        }
    }

    public static int getMode()
    {
        return mode;
    }

    public static boolean isDefaultMode()
    {
        if(mode == 0)
            return true;
        return false;
    }

    /**
     * Without a configured value: 20000 in default mode, 50000 otherwise.
     */
    public static int getMaxPoints()
    {
        if(maxPoints >= 0)
            return maxPoints;
        if(mode == 0)
            return 20000;
        else
            return 50000;
    }

    /**
     * Without a configured value a fixed default is returned, whatever the mode.
     */
    public static int getMaxDefaultDatasetSize()
    {
        if(maxDefaultDatasetSize >= 0)
            return maxDefaultDatasetSize;
        else
            return 0x8f0d180;
    }

    public static int getMaxRoutes()
    {
        if(maxRoutes >= 0)
            return maxRoutes;
        if(mode == 0)
            return 100;
        else
            return 400;
    }

    /**
     * Without a configured value this is 400 in either mode.
     */
    public static int getMaxRoutesPlus()
    {
        if(maxRoutesPlus >= 0)
            return maxRoutesPlus;
        int i = mode;
        return 400;
    }

    public static long getMaxShapeZipEntrySize()
    {
        return maxShapeZipEntrySize;
    }

}
