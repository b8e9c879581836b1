package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * Meta Service data-holding class.
 *
 */
public final class MetaService extends ServiceIdentity
{
    /**
     * This counter makes the generated names of unnamed broken services distinct, e.g. unknown0,
     * then unknown1. It is static and not synchronized.
     */
    private static int unknownCounter = 0;

    /**
     * If this service should be visible and available for the module.
     */
    public final boolean enabled;

    /**
     * User-specified name of this service, or null if none was given.
     */
    @Nullable public final String name2;
    
    /**
     * Configuration loaded from the service file. If null, the meta service is broken.
     */
    @Nullable public final XmlConfig config;

    // Used only when config is null, to save broken services while preserving the original name of the file.
    private String filePath;

    // Logging for problems with loading this service. If non zero length, the service is broken.
    @NonNull public String error = "";

    /**
     * Load a meta service from a config node, but if it cannot be fully loaded, load a broken service
     *
     * @param config the node from which to load the data
     * @return a meta data
     * @throws ConfigException2 if service cannot be loaded.
     */
    public static MetaService fromConfig(@NonNull ConfigNode config) throws ConfigException2
    {
        MetaService serviceData;
        try {
            // The full load is tried first. On failure only the plain node attributes are read,
            // and the file is not opened.
            serviceData = new MetaService(config);
        }
        catch (ConfigException2 | IOException | XmlParseException ex) {
            try {
                // The file value is taken raw, not resolved to an absolute path, so the saved
                // config keeps the entry as it was written. The fallback service is always
                // disabled.
                serviceData = new MetaService(config.getValue("module"), config.getValue("service"), config.getValue("name", (String)null),
                    config.getValue("file"), ex.getMessage());
            }
            catch (Exception ex2) {
                // If even the basic attributes such as module or service are missing, no broken
                // placeholder can be made and loading fails.
                throw new LocatedConfigException(config, ex2.getMessage());
            }
        }

        return serviceData;
    }

    /**
     * Loads the meta service from a config node.
     *
     * @param config the node from which to load the data
     * @throws ConfigException2 if all data cannot be fully loaded
     * @throws IOException if file is inaccessible.
     * @throws XmlParseException in case the parsing XML fails.
     */
    public MetaService(@NonNull ConfigNode config) throws ConfigException2, IOException, XmlParseException
    {
        this(config.getValue("module"), config.getValue("service"), config.getValue("name", (String)null), config.getAbsolutePathValue("file"),
            config.getValue("enabled", false));
    }

    /**
     * Loads the meta service from raw config properties.
     *
     * @param moduleAlias module alias to permit.
     * @param serviceAlias service alias to permit.
     * @param name user alias for this specific instance of the service. Can be <code>null</code> to use the name from the config file.
     * @param configFilePath the path to the service config file.
     * @param enabled if this service config file be used.
     */
    public MetaService(@NonNull String moduleAlias, @NonNull String serviceAlias, @Nullable String name, @NonNull String configFilePath, boolean enabled)
        throws IOException, XmlParseException, ConfigException2
    {
        this(moduleAlias, serviceAlias, name, new XmlConfig(Url.parsePath(configFilePath).toString(), null), enabled);
    }

    /**
     * Internal constructor used for broken services fallback cases.
     *
     * @param moduleAlias module alias to permit.
     * @param serviceAlias service alias to permit.
     * @param name user alias for this specific instance of the service. Can be <code>null</code> for a generated name.
     * @param configFilePath the path to the service config file
     * @param error Text describing error for why this is a broken service.
     */
    private MetaService(@NonNull String moduleAlias, @NonNull String serviceAlias, @Nullable String name, @NonNull String configFilePath, @NonNull String error)
        throws ConfigException2
    {
        // A missing name cannot be read from a config file here, so a generated one is used to
        // keep the identity non-null.
        super(moduleAlias, serviceAlias, name != null ? name : "unknown" + unknownCounter++);
        // The name2 field keeps the name exactly as given, possibly null, so saving does not write
        // a generated name.
        this.name2 = name;
        this.enabled = false;
        this.config = null;

        this.filePath = configFilePath;
        this.error = error;
    }

    /**
     * Creates the meta service from a parsed config file. The service is marked broken if the file does not exist.
     *
     * @param moduleAlias module alias to permit.
     * @param serviceAlias service alias to permit.
     * @param name user alias for this specific instance of the service. Can be <code>null</code> to use the name from the config file.
     * @param config The file configuration node
     * @param enabled if this service config file be used.
     */
    private MetaService(@NonNull String moduleAlias, @NonNull String serviceAlias, @Nullable String name, @NonNull XmlConfig config, boolean enabled)
        throws IOException, XmlParseException, ConfigException2
    {
        super(moduleAlias, serviceAlias, resolveName(name, config));
        this.name2 = name; // Name will differ from name2 if service has no given name2
        this.enabled = enabled;
        this.config = config;

        String fn = getFilePath();
        // The missing file only marks the service broken through the error field; the service
        // object is still created.
        if (!new File(Url.parsePath(fn).getPath()).isFile()) {
            this.error = new StringBuilder().append("Configuration file does not exist: ").append(fn).toString();
        }
    }

    @NonNull
    private static String resolveName(@Nullable String name, XmlConfig config) throws ConfigException2
    {
        try {
            // A given name wins over the name inside the service file.
            if (name != null) {
                // Stored user name available
                return name;
            }

            return config.getValue("name");
        }
        catch (Exception ex) {
            throw new LocatedConfigException(config, ex.getMessage());
        }
    }

    /**
     * Save service data to a config node.
     *
     * @return a new config node
     */
    @Override
    @NonNull
    public final ConfigNode getConfig()
    {
        ConfigBuilder n = ConfigBuilder.create("Service");
        n.setProperty("module", module);
        n.setProperty("service", service);
        n.setProperty("file", getFilePath());
        n.setProperty("enabled", String.valueOf(enabled));
        // The name is written only when one was given, so a name taken from the file or a
        // generated name is not copied into the service entry.
        n.setPropertyIfNotNull("name", name2);

        return n.getNode();
    }

    public final boolean isValid()
    {
        // A service is valid only when no error was recorded and its file config was loaded; every
        // fallback service fails both tests.
        return error.isEmpty() && config != null;
    }

    /**
     * Returns the file path of this service.
     *
     * @return the filePath
     */
    @NonNull
    public final String getFilePath()
    {
        if (config == null) {
            // Broken service
            return filePath;
        }

        // For loaded services the path comes from the parsed document, not the stored field, which
        // stays unset in that case.
        return config.getDocumentName();
    }

}
