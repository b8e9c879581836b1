package prirotor.server.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.apache.commons.transaction.util.Log4jLogger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * A configurator that stores a configurable as an XML file using a resource
 * manager.
 * <p>
 *     Will commit all changes to the configuration file when the cursor
 *     is closed.
 */
public final class TransactionalXmlConfigurator<E extends ConfigLoader> implements Cursor<E> {
    
    private static final Logger log = LogManager.getLogger("prirotor.server.misc.config.TransactionalXmlConfigurator");
    
    /**
     * The resource manager used by all configurators for transactions.
     */
    @NonNull private final FileResourceManager resourceManager;
    
    /**
     * The name of the configuration file.
     */
    @NonNull private final File configFile;
    
    /**
     * The temporary filename in which the configuration should be output until
     * a commit can be performed.
     */
    @NonNull private final File tempFile;
    
    /**
     * The configuration to modify.
     */
    @NonNull
    private final E configurable;

    static {
        // Limits this class's logger to warnings and errors when the class loads.
        Configurator.setLevel("prirotor.server.misc.config.TransactionalXmlConfigurator", Level.WARN);
    }
    
    /**
     * The working directory sits inside the storage directory; the manager is started before being
     * returned, so callers can use it at once.
     */
    @NonNull
    public static FileResourceManager createResourceManager(
            @NonNull File storageDir) throws ResourceManagerSystemException {
        String storePath = storageDir.getAbsolutePath();
        String workingDir = new File(storageDir, ".transactionCache/").getAbsolutePath();
        FileResourceManager resourceManager = new FileResourceManager(
                storePath,
                workingDir,
                false,
                new Log4jLogger(org.apache.log4j.Logger.getLogger(log.getName())));
        resourceManager.start();
        return resourceManager;
    }
    
    /**
     * Create a transactional XML configurator.
     * @param resourceManager the resource manager to use.
     * @throws ConfigException2 if an error occurs
     */
    private TransactionalXmlConfigurator(
            @NonNull FileResourceManager resourceManager,
            @NonNull File configFile,
            @NonNull E configurable) throws IOException, XmlParseException, ConfigException2 {
        this.configFile     = configFile;
        File dir            = configFile.getParentFile();
        // The temporary file sits next to the target so the move stays inside the manager's
        // storage directory.
        this.tempFile      = new File(dir, configFile.getName() + ".tmp");
        this.configurable  = configurable;
        this.resourceManager = resourceManager;
        // Without an existing file the configurable keeps whatever state it already had.
        if (configFile.exists()) {
            // Load the existing configuration
            XmlConfig config = new XmlConfig(configFile.getAbsolutePath(), null);
            this.configurable.load(config);
        }
    }
    
    /**
     * Create a new cursor.
     * @param <E> the type of element in the cursor
     * @param resourceManager the resource manager to use
     * @param configFile the configuration file
     * @param configurable the configurable instance made available
     * @return the created cursor
     * @throws ConfigException2 if a configuration fault occurs
     * @throws XmlParseException if the configuration file cannot be parsed
     * @throws IOException if an I/O error occurs
     */
    @NonNull public static <E extends ConfigLoader> TransactionalXmlConfigurator<E> create(
            @NonNull FileResourceManager resourceManager,
            @NonNull File configFile,
            @NonNull E configurable) throws ConfigException2, XmlParseException, IOException {
        return new TransactionalXmlConfigurator<>(resourceManager, configFile, configurable);
    }
    
    @Override
    public void close() throws WrappedServerException {
        try {
            writeAndCommit();
        } catch (Exception ex) {
            throw new WrappedServerException(ex);
        }
    }
    
    /**
     * Save the changes to disk.
     * @throws IOException if an I/O error occurs
     * @throws ConfigException2 if a configuration error occurs
     * @throws ResourceManagerException if a resource management error occurs
     */
    private synchronized void writeAndCommit() throws IOException, ConfigException2, ResourceManagerException {
        // Try to recover any failed transactions
        try {
            // Unfinished transactions from an earlier failure are recovered first; if that fails
            // nothing is written.
            this.resourceManager.recover();
        } catch (ResourceManagerException ex) {
            log.error("Could not recover from failed transaction", ex);
            throw ex;
        }
        
        // Write to a temporary file
        ConfigNode root = this.configurable.getConfig();
        // The file is written and closed before the transaction starts, so the move only sees a
        // complete file.
        try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(this.tempFile))) {
            XmlConfigWriter xml = new XmlConfigWriter(root);
            xml.writeTo(outStream);
        }

        // Commit the transaction to the resource manager
        String transactionId = this.resourceManager.generatedUniqueTxId();
        this.resourceManager.startTransaction(transactionId);
        try {
            // Names are relative to the manager's storage directory, so the configuration file
            // must sit directly in it; true allows overwriting the existing file.
            this.resourceManager.moveResource(
                    transactionId,
                    this.tempFile.getName(),
                    this.configFile.getName(),
                    true);
            this.resourceManager.prepareTransaction(transactionId);
            this.resourceManager.commitTransaction(transactionId);
        } catch (ResourceManagerException ex) {
            try {
                // A failed rollback is only logged, so the original error is the one thrown.
                this.resourceManager.rollbackTransaction(transactionId);
            } catch (ResourceManagerException ex2) {
                log.error("Failed to roll back transaction", ex2);
            }
            throw ex;
        }
    }
    
    @NonNull
    @Override
    public E next() {
        return this.configurable;
    }
}
