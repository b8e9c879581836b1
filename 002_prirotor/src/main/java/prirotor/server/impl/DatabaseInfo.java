/*
 * Holds the settings of one database: its file, an optional key, several options and a map of its
 * datasets. A config node can supply these, in which case the path must be a file URL, the key is
 * Base64 text and the datasets are loaded from the config. The second constructor builds a
 * detached database with fixed defaults and no datasets. Dataset lookups go through a synchronized
 * method that upper-cases the name.
 */
package prirotor.server.impl;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

public final class DatabaseInfo
{
    public static final Logger logger = LogManager.getLogger("prirotor.server.vectormodule.DatabaseInfo");
    /**
     * getDataset upper-cases names before lookup, so an entry is found only if it is stored under
     * an upper-case key.
     */
    public final HashMap<String, DatasetInfo> datasets;
    public final File file;
    /**
     * Either the decoded configured key or, when the config has none, the forDetached argument
     * exactly as passed.
     */
    public final byte[] key;
    public final String name;

    final boolean requireSsl;
    final int handleTimeout;
    final boolean datasetNamesPublic;
    final String message;
    /**
     * False for databases built from config and true for the detached constructor; it is the only
     * field that is not final.
     */
    boolean detached;

    public DatabaseInfo(ConfigNode config, String name, byte[] forDetached,
        SharedResources resources) throws RaveException, ConfigException2
    {
        detached = false;
        this.datasets = new HashMap<String, DatasetInfo>();
        // An explicit name argument takes precedence over the config's "name" value.
        this.name = name == null ? config.getValue("name") : name;
        final String keyStr = config.getValue("key", (String) null);
        // Both spellings of the option are checked; it defaults to false when neither is present.
        requireSsl = ServerUtils.getFirstBoolean(config, new String[] {"requireSsl", "requireSSL", }, false);
        Url url = Url.parsePath(config.getAbsolutePathValue("path"));
        // Only file paths are accepted; any other scheme makes construction fail with a
        // RaveException.
        if (!url.scheme.equals("file"))
        {
            throw new RaveException("Path to database " + this.name + " needs to designate a file.");
        }
        String path = url.getPath();
        file = new File(path);
        // isEmpty is true for both a missing (null) and a blank-length key, and both count as
        // unprotected.
        if (StringUtils.isEmpty(keyStr))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Added database " + this.name + " (unprotected).");
            }
            key = forDetached;
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Added database " + this.name + " (protected by a key).");
            }
            key = Base64Codec.getInstance().decode(keyStr);
        }
        handleTimeout = config.getValue("handleTimeout", 15);
        datasetNamesPublic = config.getValue("datasetNamesPublic", true);
        message = config.getValue("message", "");
        // Datasets are loaded last, after every other field has been set.
        DatasetInfo.loadDatasets(path, config, resources, datasets, false);
    }

    /**
     * Detached defaults differ from the config defaults: datasetNamesPublic is false here but true
     * when read from config.
     */
    public DatabaseInfo(String name, File file, byte[] key)
    {
        this.name = name;
        this.key = key;
        this.file = file;
        datasets = new HashMap<String, DatasetInfo>();
        requireSsl = false;
        handleTimeout = 15;
        datasetNamesPublic = false;
        message = "";
        detached = true;
    }

    public synchronized DatasetInfo getDataset(String datasetName)
    {
        // Upper-casing with the English locale keeps the result independent of the server's
        // default locale, so "roads" always becomes "ROADS". A null name throws
        // NullPointerException.
        return this.datasets.get(datasetName.toUpperCase(Locale.ENGLISH));
    }
}
