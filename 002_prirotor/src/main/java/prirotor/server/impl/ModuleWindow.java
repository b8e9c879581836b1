/*
 * A Vaadin window that shows each non-access module as a tab with a status label and Start, Stop
 * and Restart buttons. One ModuleButtonListener is shared by the three buttons of a tab. The
 * package-visible fields modules, menu and progress, and the logger, are used by that listener and
 * by ModuleStartStopTask.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.server.accessmodule.AccessModule;

public final class ModuleWindow extends Window {

	/**
	 * Also used by ModuleStartStopTask for start and stop failures.
	 */
	static final Logger logger = LogManager.getLogger("prirotor.server.admin.ModuleWindow");
	final ModuleManager modules;
	final LicenseInfoView menu;
	private TabSheet tabs;

	/**
	 * Indeterminate and hidden. It is shown only while a ModuleStartStopTask runs.
	 */
	final ProgressIndicator progress;

	public ModuleWindow(ModuleManager modules, LicenseInfoView menu) {
		super("Module Administration");
		setName("modules");
		this.modules = modules;
		this.menu = menu;

		progress = new ProgressIndicator();
		progress.setIndeterminate(true);
		progress.setEnabled(false);
		progress.setVisible(false);



		VerticalLayout content = new VerticalLayout();
		content.setMargin(true);
		content.setSpacing(true);
		setContent(content);

		content.addComponent(UiFactory.heading1Label("Available Modules"));
		// rebuildTabs must run before tabs is added, because its first call creates the TabSheet.
		rebuildTabs();
		content.addComponent(tabs);
		content.addComponent(progress);
	}



	final void rebuildTabs() {
		// The module collection is copied before sorting so the manager's own collection is not
		// reordered. Tabs appear sorted by module id.
		List<ModuleHolder> items = new ArrayList<>(modules.getModules());
		items.sort(Comparator.comparing(ModuleHolder::getId));
		if(tabs == null) {
			tabs = new TabSheet();
			tabs.setImmediate(true);
		} else {
			// Later calls reuse the same TabSheet and clear its tabs, so the layout keeps holding
			// the same component.
			tabs.removeAllComponents();
		}

		for(final ModuleHolder module : items) {
			// Access modules get no tab, so they cannot be started or stopped here.
			if(module.module instanceof AccessModule)
				continue;
			VerticalLayout content = new VerticalLayout();
			content.setMargin(true);
			content.setSpacing(true);
			TabSheet.Tab tab = tabs.addTab(content, module.getId());
			final Label statusLabel = new Label("Current Status: " + (module.started ? "Started" : "Stopped"));
			content.addComponent(statusLabel);

			HorizontalLayout controlButtons = new HorizontalLayout();
			controlButtons.setSpacing(true);
			Button startButton = new Button("Start");
			Button stopButton = new Button("Stop");
			Button restartButton = new Button("Restart");
			controlButtons.addComponent(startButton);
			controlButtons.addComponent(stopButton);
			controlButtons.addComponent(restartButton);
			content.addComponent(controlButtons);
			// The initial button states follow the started flag: a running module can be stopped
			// or restarted, and a stopped one can only be started.
			if(module.started) {
				tab.setStyleName("module-running");
				startButton.setEnabled(false);
			} else {
				stopButton.setEnabled(false);
				restartButton.setEnabled(false);
			}
			ModuleButtonListener listener = new ModuleButtonListener(this, startButton, stopButton, restartButton, statusLabel, module, tab);

			startButton.addListener(listener);
			stopButton.addListener(listener);
			restartButton.addListener(listener);
		}
		// Asks for a repaint so the client sees the rebuilt tabs.
		tabs.requestRepaint();
	}

	/**
	 * The script runs in the browser. It uses the parent frame's updateModuleMenu when that
	 * exists, and otherwise reloads the parent page.
	 */
	static void refreshParentMenu(Window mainWindow) {
		// Asks the parent frame to update its module menu, or reloads the parent page.
		mainWindow.executeJavaScript("if (window.parent.updateModuleMenu) window.parent.updateModuleMenu(); else window.parent.location.reload(true);");
	}
}
