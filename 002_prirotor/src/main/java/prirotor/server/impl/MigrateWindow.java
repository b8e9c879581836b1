/*
 * Builds a Vaadin window with one tab for each migratable module registered with the server's
 * module manager. A module counts as started when its getServer() is non-null, and WebMapModule2
 * also needs MapModule2 started. When these checks pass, the tab holds a MigratePanel; otherwise
 * it holds a message layout whose Refresh button repeats the check and then swaps itself in place
 * for a MigratePanel built with the same store.
 */
package prirotor.server.impl;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;
import prirotor.server.mapmodule.MapModule2;
import prirotor.server.webmap5module.WebMap5Module;
import prirotor.server.webmapmodule.WebMapModule2;

/**
 * Contains the wizard for migrating keys/aliases from the older modules
 * to the new modules.
 * 
 * It contains a tab for each migratable module.
 * If a module (or, for WebMapModule2, its map-module dependency) hasn't
 * been started, the tab shows a message that the modules need to be started
 * together with a refresh button.
 */
public final class MigrateWindow extends Window {
	
    private static final Logger logger =
    	LogManager.getLogger("prirotor.server.accessmodule.admin.MigrateWindow");
	
	/**
	 * Builds migrate wizard.
	 * @param module The module is not allowed to be null.
	 * @param store must be the main store
	 */
	public MigrateWindow(final @NonNull AccessModule module, final @NonNull Cursor<KeyManager> store) {
		super("Migration");
		setName("migrationwindow");

		final TabSheet sheet = new TabSheet();
		
		// The cast relies on the window's content being a VerticalLayout.
		final VerticalLayout layout = (VerticalLayout) getContent();
		layout.addComponent(UiFactory.heading1Label(getCaption()));
		layout.addComponent(sheet);
		// An expand ratio of 1 gives the tab sheet all vertical space left after the heading.
		layout.setExpandRatio(sheet, 1f);
		layout.setSpacing(true);
		layout.setSizeFull();
		
		final ModuleManager manager = module.server.moduleManager;

		// A module that is not registered may come back as null here; such entries are skipped
		// below and get no tab.
		final List<ModuleHolder> mh = Arrays.asList(
			manager.getModule(WebMapModule2.class.getCanonicalName()),
			manager.getModule(WebMap5Module.class.getCanonicalName()));//add more migratable modules here.
		for (final ModuleHolder module2 : mh) {
			try {
				if (module2 != null) {
					final ServerModule pgModule = module2.module;
					AbstractOrderedLayout comp = null;
					boolean created = false;
					// Example: WebMapModule2 is running but MapModule2 is not registered, so
					// areModulesReady returns false, created stays false and the tab shows the
					// start message.
					if (((AbstractServerModule) pgModule).getServer() != null) {
						if (pgModule instanceof WebMapModule2) {
							//check if MapModule2 is started too
							if (areModulesReady(pgModule, MapModule2.class.getCanonicalName())) {
								comp = new MigratePanel(pgModule, store);
								created = true;
							}
						} else {
							comp = new MigratePanel(pgModule, store);
							created = true;
						}
					}
					if (!created) {
						comp = createFailedStartMessage(sheet, pgModule, store);
					}
					sheet.addTab(comp, pgModule.getModuleKey());
				}
			} catch (Exception e) {
				logger.error("Failed to create migrate panel for " +
					"module '" + module2.getId() + "'", e);
			}
		}
	
		sheet.setSizeFull();
	}

	/**
	 * The sheet and store are captured so that the Refresh handler can later build the panel and
	 * replace this layout inside the same tab.
	 */
	private static VerticalLayout createFailedStartMessage(final @NonNull TabSheet sheet,
		final @NonNull ServerModule pgModule, final @NonNull Cursor<KeyManager> store) {
		final VerticalLayout refreshLayout = new VerticalLayout();
		refreshLayout.setSpacing(true);
		refreshLayout.setMargin(true);

		final Label message1 = new Label("<h1>" + pgModule.getModuleKey() +
			" is not started.</h1><br>");
		message1.setContentMode(Label.CONTENT_XHTML);
		final Label message3 = new Label(
			"In order to migrate you need to start the module (" + pgModule.getModuleKey() +
				") and then hit the refresh button below.");
		message3.setContentMode(Label.CONTENT_XHTML);
		
		// For modules other than WebMapModule2, message2 stays an empty Label, which is still
		// added to the layout.
		Label message2 = new Label();
		if (pgModule instanceof WebMapModule2) {
			message2 = new Label("To migrate this module you also need to have " +
					"the following module running<br><b> " + MapModule2.class.getName() + "</b>");
			message2.setContentMode(Label.CONTENT_XHTML);
		}
		final Button button1 = new Button("Refresh");
		// The intersection cast makes the lambda Serializable, as Vaadin listeners must be. If the
		// check still fails, the click changes nothing.
		button1.addListener((Button.ClickListener & Serializable) event -> {
			if (((AbstractServerModule) pgModule).getServer() != null) {
				if (pgModule instanceof WebMapModule2) {
					//check if MapModule2 is started too
					if (areModulesReady(pgModule, 
							MapModule2.class.getCanonicalName(),
							WebMapModule2.class.getCanonicalName())) {
						// Unlike the constructor's check, this one also requires WebMapModule2
						// itself to be registered and started.
						sheet.replaceComponent(refreshLayout, 
							new MigratePanel(pgModule, store));
					}
				} else {
					sheet.replaceComponent(refreshLayout, 
						new MigratePanel(pgModule, store));
				}
			}
		});

		refreshLayout.addComponent(message1);
		refreshLayout.addComponent(message3);
		refreshLayout.addComponent(message2);
		refreshLayout.addComponent(button1);
		return refreshLayout;
	}


	/**
	 * Returns true only when every named module is registered and has a non-null server, and
	 * returns true when no names are given. pgModule's own getServer() must be non-null, which
	 * both callers check first.
	 */
	private static boolean areModulesReady(
		@NonNull final ServerModule pgModule, final @NonNull String... modules) {
		final AbstractServerModule mod = (AbstractServerModule) pgModule;
		final ModuleManager moduleManager = mod.getServer().moduleManager;
		for (final String module : modules) {
			final ModuleHolder mod2 = moduleManager.getModule(module);
			if (mod2 == null || ((AbstractServerModule) mod2.module).getServer() == null) {
				return false;
			}			
		}
		return true;
	}

}
