/*
 * A Vaadin window that shows one server log file in a read-only text area, chosen from a combo box
 * of the names in the logs folder. On every paint the list of names is rebuilt, and the current
 * choice is kept while that file still exists. Choosing a name makes the value-change listener
 * read the whole file and show it, or show an error notification if reading fails.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogWindow extends Window {
	private static final Logger logger = LogManager.getLogger("prirotor.server.admin.LogWindow");

	private final File logDirectory;
	private final ComboBox fileSelector;
	private final TextArea logArea;

	public LogWindow(PriroTorServer server) {
		super("View Log");
		setName("logs");

		// The same folder LogFileListServlet lists, so both views see the same names in the same
		// order.
		logDirectory = new File(server.dataDir, "logs");

		logArea = new TextArea();
		logArea.addStyleName("viewLog");
		logArea.setReadOnly(true);
		logArea.setSizeFull();

		fileSelector = new ComboBox();
		// Immediate mode sends each selection to the server right away, so the listener runs
		// without a separate submit.
		fileSelector.setImmediate(true);
		// No free text and no empty choice, so a selected value is always one of the listed file
		// names.
		fileSelector.setInvalidAllowed(false);
		fileSelector.setNullSelectionAllowed(false);
		fileSelector.setTextInputAllowed(false);

		Label selectorLabel = new Label("Now viewing:");
		// The cast to an intersection with Serializable makes the lambda serializable, like the
		// component that holds it.
		fileSelector.addListener((Property.ValueChangeListener & Serializable) (Property.ValueChangeEvent event) -> {
			String item = (String)fileSelector.getValue();
			// The value can be null, for example before any item is chosen. Then nothing is read.
			if(item != null) {
				File file = new File(logDirectory, item);
				try {
					String text = readFile(file);
					showText(text);
				} catch(IOException e) {
					logger.error("Failed to read log file.", e);
					LogWindow.this.showNotification(
							"Failed to read log file<br/>",
							e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
				}
			}
		});

		HorizontalLayout selectorRow = UiFactory.horizontalLayout(
				selectorLabel,
				fileSelector
		);

		VerticalLayout content = UiFactory.verticalLayout(
				UiFactory.heading1Label("Server Logs"),
				selectorRow,
				logArea
		);

		setContent(content);

		// Ratio 1 gives the log area all the vertical space the heading and selector row leave
		// over.
		content.setExpandRatio(logArea, 1);
		content.setMargin(true);
		content.setSizeFull();
	}

	/**
	 * Reads a file's content from a text file.
	 * @param file The file to read
	 * @return The file contents
	 * @throws IOException On I/O failure
	 */
	private static String readFile(File file) throws IOException {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while((line = reader.readLine()) != null) {
				// Every line gets "\n", so CRLF files come out with LF and the text always ends in
				// a newline.
				content.append(line).append("\n");
			}
		}
		return content.toString();
	}
	/**
	 * Updates the text field display.
	 * @param text The text to show
	 */
	private void showText(String text) {
		// Read-only is lifted for a moment because a read-only field rejects setValue. It is set
		// back at once so the user cannot edit the text.
		logArea.setReadOnly(false);
		logArea.setValue(text);
		logArea.setReadOnly(true);
	}

	/**
	 * Must update the drop-down menu selection before painting, as the file
	 * names may change.
	 */
	@Override
	public final synchronized void paintContent(PaintTarget target) throws PaintException {
		// Keep the current choice. Before any choice, default to "main.log" so the first paint
		// picks it if it exists.
		String oldFile = (String)fileSelector.getValue();
		if(oldFile == null){
			oldFile = "main.log";
		};

		List<String> files = LogFileListServlet.listLogFiles(logDirectory);
		// The items are refilled from disk on each paint, because files may have been added or
		// removed since the last paint.
		fileSelector.removeAllItems();
		for(String file : files) {
			fileSelector.addItem(file);
		}

		// If the old name is gone, for example "main.log.3" was removed, the first name in
		// comparator order is selected instead.
		if(fileSelector.getItem(oldFile) == null) {
			// Can not find our old file name, chose new one
			if(files.isEmpty()) {
				// With an empty folder there is nothing to select, so the text area is cleared.
				showText("");
			} else {
				fileSelector.setValue(files.get(0));
			}
		} else {
			fileSelector.setValue(oldFile);
		}

		// The parent paints only after the selector matches the folder contents.
		super.paintContent(target);
	}
}
