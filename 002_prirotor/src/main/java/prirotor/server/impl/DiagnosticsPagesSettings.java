/*
 * Holds an enabled flag per diagnostics page name and converts it to and from a "DiagnosticsPages"
 * ConfigNode tree, with one "DiagnosticsPage" child per entry. Every method synchronizes on the
 * instance, so loading, serializing and toggling from UI listeners run one at a time.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import prirotor.misc.ConfigNode;

public final class DiagnosticsPagesSettings implements ConfigLoader
{
    private final Map<String,Boolean> entries = new HashMap<>();

    @Override
    public synchronized final void load(ConfigNode config)
            throws ConfigException2
    {
        if( !config.getName().equals("DiagnosticsPages") )
            throw new ConfigException2("This DiagnosticsPages object must be configured using a \"DiagnosticsPages\" configuration.");

        // Load replaces rather than merges: earlier entries are dropped before the new nodes are
        // read.
        entries.clear();

        ConfigNode[] entryNodes = config.getSubNodes("DiagnosticsPage");
        for( ConfigNode entryNode : entryNodes ) {
            String name   = entryNode.getValue("name");
            // A missing enabled property reads as false, and a repeated name keeps the last node's
            // value.
            boolean enabled = entryNode.getValue("enabled", false);

            entries.put( name, enabled );
        }
    }

    @Override
    public synchronized final ConfigNode getConfig()
    {
        ConfigBuilder builder = ConfigBuilder.create("DiagnosticsPages");
        // Iteration over a HashMap means the order of children in the output is unspecified.
        for( String name : entries.keySet() ) {
            builder.createChild("DiagnosticsPage")
                    .setProperty("name", name)
                    .setProperty("enabled",entries.get(name).toString() );
        }

        return builder.getNode();
    }

    /**
     * Checks to see if a diagnostics page is enabled.
     * @param pageName the name of the diagnostics page.
     * @return true if the diagnostics page is enabled.
     */
    public synchronized final boolean isEnabled( String pageName )
    {
        Boolean enabled = entries.get(pageName);
        // Pages with no stored entry count as disabled.
        if( enabled == null ) return false;
        return enabled;
    }

    public synchronized final void setEnabled(String pageName, boolean enabled) {
        entries.put( pageName, enabled );
    }

} // end of class DiagnosticsPagesSettings
