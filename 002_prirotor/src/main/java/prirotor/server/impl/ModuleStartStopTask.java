/*
 * Runs a start, stop or restart of one module off the UI thread, then updates the tab style,
 * status label, buttons and progress indicator to match the result. Every UI change is made while
 * holding the window's application object as a lock, because this runs on its own thread. Restart
 * runs stop and then start, and start is skipped if stop fails.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

final class ModuleStartStopTask implements Runnable {

	private ModuleHolder module;
	private TabSheet.Tab tab;
	private Label statusLabel;
	private Button startButton;
	private Button stopButton;
	private Button restartButton;
	private String action;
	private ModuleWindow window;

	ModuleStartStopTask(
			ModuleWindow window,
			ModuleHolder module,
			TabSheet.Tab tab,
			Label statusLabel,
			Button startButton,
			Button stopButton,
			Button restartButton,
			String action) {
		this.window = window;
		this.module = module;
		this.tab = tab;
		this.statusLabel = statusLabel;
		this.startButton = startButton;
		this.stopButton = stopButton;
		this.restartButton = restartButton;
		this.action = action;
	}

	/**
	 * On success only Stop and Restart are enabled. On failure only Start is enabled again, and
	 * Stop and Restart stay disabled from the click.
	 */
	private boolean startModule() {
		try {
			window.modules.startModule(module.className);
			synchronized(window.getApplication()) {
				tab.setStyleName("module-running");
				statusLabel.setValue("Current Status: Started");
				startButton.setEnabled(false);
				stopButton.setEnabled(true);
				restartButton.setEnabled(true);
			}
			return true;
		} catch(Exception e) {
			ModuleWindow.logger.error("Failed to start module " + module.className, e);
			synchronized(window.getApplication()) {
				tab.setStyleName(null);
				statusLabel.setValue("Current Status: Stopped");
				startButton.setEnabled(true);
				window.showNotification(
						"Failed to start module<br/>",
						e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
			}
		}
		return false;
	}

	/**
	 * On failure Stop and Restart are enabled again and Start stays disabled, because the module
	 * is shown as still running.
	 */
	private boolean stopModule() {
		try {
			window.modules.stopModule(module.className);
			synchronized(window.getApplication()) {
				tab.setStyleName(null);
				statusLabel.setValue("Current Status: Stopped");
				startButton.setEnabled(true);
			}
			return true;
		} catch(Exception e) {
			ModuleWindow.logger.error("Failed to stop module " + module.className, e);
			synchronized(window.getApplication()) {
				tab.setStyleName("module-running");
				statusLabel.setValue("Current Status: Started");
				stopButton.setEnabled(true);
				restartButton.setEnabled(true);
				window.showNotification(
						"Failed to stop module<br/>",
						e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
			}
		}
		return false;
	}

	@Override
	public final void run() {
		boolean ok = false;
		// ok records whether the menus should be refreshed. It starts false, so any other action
		// string only hides the progress indicator.
		switch(action) {
			case "start":
				ok = startModule();
				if(ok) {
					synchronized(window.getApplication()) {
						window.showNotification(module.getId() + " started");
					}
				}
				break;
			case "stop":
				ok = stopModule();
				if(ok) {
					synchronized(window.getApplication()) {
						window.showNotification(module.getId() + " stopped");
					}
				}
				break;
			case "restart":
				ok = stopModule();
				// For restart, ok reflects only the stop. If stop succeeds and start fails, there
				// is no "restarted" notice, but the menus are still refreshed because the module
				// did change state.
				if(ok && startModule()) {
					synchronized(window.getApplication()) {
						window.showNotification(module.getId() + " restarted");
					}
				}
				break;
		}
		// The progress indicator is hidden on every path. The menus are refreshed only after a
		// change.
		synchronized(window.getApplication()) {
			window.progress.setEnabled(false);
			window.progress.setVisible(false);
			if(ok) {
				window.menu.refresh();
				ModuleWindow.refreshParentMenu(window.getWindow());
			}
		}
	}
}
