/*
 * A single click listener is shared by the Start, Stop and Restart buttons of one module tab. A
 * click disables all three buttons, shows the window's progress indicator and puts an interim
 * status on the label. It then starts a ModuleStartStopTask on a new thread with the action for
 * that button, and that task later decides which buttons to enable again.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;

final class ModuleButtonListener implements Button.ClickListener {

	private Button startButton;
	private Button stopButton;
	private Button restartButton;
	private Label statusLabel;
	private ModuleHolder module;
	private TabSheet.Tab tab;
	private ModuleWindow window;

	ModuleButtonListener(
			ModuleWindow window,
			Button startButton, Button stopButton, Button restartButton,
			Label statusLabel,
			ModuleHolder module,
			TabSheet.Tab tab) {
		this.window = window;
		this.startButton = startButton;
		this.stopButton = stopButton;
		this.restartButton = restartButton;
		this.statusLabel = statusLabel;
		this.module = module;
		this.tab = tab;
	}

	@Override
	public final void buttonClick(Button.ClickEvent event) {
		// The buttons are disabled before the work starts, so no second action can be started
		// while one is running.
		startButton.setEnabled(false);
		stopButton.setEnabled(false);
		restartButton.setEnabled(false);
		window.progress.setVisible(true);
		window.progress.setEnabled(true);
		// The source button is matched by reference against the three buttons this listener was
		// built with.
		if(event.getButton() == startButton) {
			statusLabel.setValue("Current Status: Starting...");
			new Thread(new ModuleStartStopTask(window, module, tab, statusLabel, startButton, stopButton, restartButton, "start")).start();
		} else if(event.getButton() == stopButton) {
			statusLabel.setValue("Current Status: Stopping...");
			new Thread(new ModuleStartStopTask(window, module, tab, statusLabel, startButton, stopButton, restartButton, "stop")).start();
		} else if(event.getButton() == restartButton) {
			statusLabel.setValue("Current Status: Restarting...");
			new Thread(new ModuleStartStopTask(window, module, tab, statusLabel, startButton, stopButton, restartButton, "restart")).start();
		}
	}
}
