/*
 * Builds the alias configuration window, made of a heading and a panel that fills the remaining
 * space. Alias-name updates are passed on to the panel. A listener set by the caller is registered
 * on the module only through a weak wrapper.
 */
package prirotor.server.impl;

import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

/**
 * A window that allows configuration of aliases.
 */
public final class ConfigureAliasesWindow extends BaseWindow {

    /**
     * The panel in which aliases are configured.
     */
    private final ConfigureAliasesPanel aliasesPanel;
    private final AbstractServerModule configRoot;
    /**
     * Keeps the listener strongly reachable for as long as the window exists, because the module
     * holds it only through a weak reference.
     */
    private ModelListener changeListener;

    public ConfigureAliasesWindow(AbstractServerModule configRoot, Collection<String> aliasNames, Cursor<AliasConfig> configStore) {
        super("Configure Aliases");
        setName("configure_aliases");
        this.configRoot = configRoot;

        // Add the heading
        VerticalLayout content = (VerticalLayout) getContent();
        content.addComponent(UiFactory.heading1Label("Configure Aliases"));

        // Add the panel in which to edit the alias
        aliasesPanel = new ConfigureAliasesPanel(
                configRoot,
                aliasNames,
                configStore,
                this,
                true);
        content.addComponent(aliasesPanel);
        content.setExpandRatio(aliasesPanel, 1);
        content.setSpacing(true);
        content.setSizeFull();
    }

    public void setAliasNames(Collection<String> aliasNames) {
        aliasesPanel.setAliasNames(aliasNames);
    }

    /**
     * Each call registers another wrapper. A listener that is replaced is no longer held strongly
     * here, so its wrapper can drop itself from the module once the listener has been collected.
     */
    public void setChangeListener(ModelListener listener) {
        this.changeListener = listener;
        configRoot.addListener(new WeakModelListener(this.changeListener, configRoot));
    }
}
