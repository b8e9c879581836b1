/*
 * Builds an admin window with one radio group for the server log level, preselected from the
 * current ServerConfig. Choosing a level writes it into the config taken from the settings cursor
 * and applies it at once. The cursor is then closed, and the outcome is shown as a notification:
 * success, or a save failure that is also logged.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableBiMap;
import com.vaadin.data.Property;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerSettingsWindow extends BaseWindow {
    private static final Logger logger = LogManager.getLogger("prirotor.server.admin.ServerSettingsWindow");

    /**
     * Two-way map between the six labels shown and log4j levels: the inverse gives the initial
     * label and the forward map resolves the user's choice.
     */
    private static final ImmutableBiMap<String, Level> LEVELS = new ImmutableBiMap.Builder<String, Level>()
            .put("Fatal", Level.FATAL)
            .put("Error", Level.ERROR)
            .put("Warning", Level.WARN)
            .put("Info", Level.INFO)
            .put("Debug", Level.DEBUG)
            .put("Trace", Level.TRACE)
            .build();

    private final Cursor<ServerConfig> settings;

    private final OptionGroup levelSelector;

    public ServerSettingsWindow(final Cursor<ServerConfig> settingsInstance) {
        super("Server Settings");
        setName("server_settings");

        settings = settingsInstance;

        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setSizeFull();
        addComponent(layout);

        layout.addComponent(UiFactory.heading1Label("Server Settings"));

        layout.addComponent(UiFactory.heading2Label("Log Level"));

        levelSelector = new OptionGroup("Select log level. Changes take effect immediately.", LEVELS.keySet());
        final ServerConfig s = settings.next();
        final Level initialValue = s.getLogLevel();
        final String initialLabel = LEVELS.inverse().get(initialValue);
        levelSelector.select(initialLabel);
        // With null selection off and only LEVELS keys offered, the listener always finds a level
        // for the chosen label.
        levelSelector.setNullSelectionAllowed(false);
        levelSelector.setImmediate(true);
        // The level is written under the config's lock and applied outside it; if close throws,
        // the error is logged and shown in place of the success message.
        levelSelector.addListener((Property.ValueChangeListener & Serializable) (event) -> {
            final String label = event.getProperty().getValue().toString();
            final Level level = LEVELS.get(label);
            final ServerConfig settings1 = settings.next();
            synchronized (settings1) {
                settings1.logLevel = level;
            }
            settings1.apply();
            try {
                settings.close();
                showNotification(String.format("Log level changed to '%s'", label));
            } catch (final WrappedServerException ex) {
                logger.error("Failed to save server settings.", ex);
                showNotification("Failed to save server settings", Notification.TYPE_ERROR_MESSAGE);
            }
        });
        layout.addComponent(levelSelector);

        setData(settingsInstance.next());
    }
}
