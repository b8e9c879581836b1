package prirotor.server.impl;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import prirotor.server.accessmodule.AccessModule;

/** A window for configuration of access keys. */
public final class ConfigureKeysWindow extends Window {

    /** Instantiates a child window for configuring access keys.
     *
     * @param module AccessModule
     * @param source Can be used to store and retrieve access keys. @see
     *        Cursor
     * @param aliasHolder the holder of all aliases */
    // CHECKSTYLE:IGNORE ParameterNumber FOR 1 LINE: XXX: refactor
    public ConfigureKeysWindow(final AccessModule module, final Cursor<KeyManager> source,
            final ServiceMap aliasHolder) {
        // When the module has a remote service, the title changes to "Show Keys". The panels get
        // the read-only flag through the superclass and module.
        super(module.hasRemoteService() ? "Show Keys" : "Users and Keys");
        setName("configure_keys");
        // Each mode gets its own panel and layout over the same source and alias holder. So an
        // edit in one tab reaches the other tab's tree when it rebuilds.
        Layout byUser = createLayout(module, source, aliasHolder, KeyPanel.Mode.BY_USER);
        Layout byService = createLayout(module, source, aliasHolder, KeyPanel.Mode.BY_SERVICE);
        TabSheet tabs = new TabSheet();
        tabs.addTab(byUser, "By User", null);
        tabs.addTab(byService, "By Service", null);
        tabs.setSizeFull();
        VerticalLayout content = (VerticalLayout) getContent();
        content.addComponent(UiFactory.heading1Label(getCaption()));
        content.addComponent(tabs);
        // Ensure this fills the entire space
        content.setExpandRatio(tabs, 1);
        content.setSpacing(true);
        content.setSizeFull();
    }

    // CHECKSTYLE:IGNORE ParameterNumber FOR 1 LINE: XXX: refactor
    private Layout createLayout(final AccessModule module, final Cursor<KeyManager> source,
            final ServiceMap aliasHolder, final KeyPanel.Mode mode) {
        // Each tab gets its own layout so the edit panels a KeyPanel adds appear beside that tab's
        // tree.
        HorizontalLayout parentLayout = new HorizontalLayout();
        KeyPanel keyPanel = new KeyPanel(module, source, aliasHolder, this, mode, parentLayout);
        parentLayout.addComponent(keyPanel);
        parentLayout.setExpandRatio(keyPanel, 1);
        parentLayout.setMargin(true);
        parentLayout.setSizeFull();
        return parentLayout;
    }
}
