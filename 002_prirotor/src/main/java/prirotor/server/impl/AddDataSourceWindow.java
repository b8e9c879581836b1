/*
 * Shows a modal dialog for picking a file from the local file system roots and hands the chosen
 * file's absolute path to a PathListener. A tree browses one root at a time through a
 * FilesystemContainer filtered to "xml". Selecting a node in the tree copies its path into the
 * path field. One button per root swaps the tree to that root. The Load button and the submit
 * action both read the path field, check that it names an existing regular file, call the
 * listener, and then detach the window from its parent.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.data.util.FilesystemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class AddDataSourceWindow extends Window {

	private final PathListener pathListener;

	/**
	 * Callback that receives the absolute path of the chosen file, called just before the window
	 * closes.
	 */
	interface PathListener {
		void onPathSelected(String path);
	}

	AddDataSourceWindow(final PathListener pathListener) {

		super("Add Data Source");

		setModal(true);

		this.pathListener = pathListener;

		// figure out the local machine file system
		final File[] roots = File.listRoots();

		// Keys are each root's toString form. They serve as drive button captions and as lookup
		// keys when a drive button is clicked.
		final Map<String, File> drives = new HashMap<>();
		for (final File root : roots) {
			drives.put(root.toString(), root);
		}

		String drive;
		// Sorting the root names gives a fixed starting root. For example, with roots "C:\" and
		// "D:\", first() yields "C:\" for both the field and the tree.
		final TreeSet<String> letters = new TreeSet<>(drives.keySet());

		final TextField pathField = new TextField();
		pathField.setCaption("Path");
		pathField.setWidth("100%");
		pathField.setValue(letters.first()); // First root as initial path.

		// Create the tree browsing the first root, showing xml files.
		final Tree tree = new Tree(null,
				new FilesystemContainer(
						letters.size() > 0 ? drives.get(letters.first()) : new File("/"),
						"xml",
						true));
		// The caption shows the root being browsed; drive buttons update it when they switch
		// roots.
		tree.setCaption(letters.first());
		tree.setItemCaptionPropertyId(FilesystemContainer.PROPERTY_NAME);
		tree.setItemIconPropertyId("Icon");
		tree.setImmediate(true);
		tree.addListener(new Property.ValueChangeListener() {

			@Override
			public final void valueChange(final Property.ValueChangeEvent event) {
				// The tree value is the selected File and its toString is written to the field. A
				// null value, from deselection, leaves the field text unchanged.
				if (event.getProperty().getValue() != null) {
					final String path = event.getProperty().getValue().toString();
					pathField.setValue(path);
				}
			}
		});

		UiFactory.enableExpandOnClick(tree);

		// The load button checks if a file is selected and passes its path to the listener.
		final Button loadButton = new Button("Load", new Button.ClickListener() {

			@Override
			public final void buttonClick(final Button.ClickEvent event) {
				// Typed text and tree selections both reach this point through the path field, so
				// they pass the same checks.
				final File file = new File(pathField.getValue().toString());
				if (file == null) {
					showNotification("Empty path", Notification.TYPE_ERROR_MESSAGE);
				}
				else if (!file.isFile()) {
					showNotification("Not a file", Notification.TYPE_ERROR_MESSAGE);
				}
				else {
					// The absolute path is passed, so a relative path typed in the field still
					// reaches the listener in full.
					pathListener.onPathSelected(file.getAbsolutePath());
					closeWindow();
				}
			}
		});
		loadButton.addStyleName("default");
		// Load starts disabled. The text-change listener and the second tree listener below enable
		// it once the field or the selection points at an existing file.
		loadButton.setEnabled(false);

		final Button cancelButton = new Button("Cancel", new Button.ClickListener() {

			@Override
			public final void buttonClick(final Button.ClickEvent event) {
				closeWindow();
			}
		});

		pathField.addListener(new FieldEvents.TextChangeListener() {

			@Override
			public final void textChange(final FieldEvents.TextChangeEvent event) {
				// Only texts longer than three characters re-evaluate the button. For "C:\" (three
				// characters) the button keeps its previous state.
				if (event.getText().length() > 3) {
					final File f = new File(event.getText());
					if (f.isFile()) {
						loadButton.setEnabled(true);
					}
					else {
						loadButton.setEnabled(false);
					}
				}
			}
		});

		tree.addListener(new Property.ValueChangeListener() {

			@Override
			public final void valueChange(final Property.ValueChangeEvent event) {
				final File file = (File) tree.getValue();
				// Runs alongside the first tree listener on the same selection change. Directories
				// and deselection keep Load disabled.
				loadButton.setEnabled(file != null && file.isFile());
			}
		});

		final HorizontalLayout drivesButtons = new HorizontalLayout();

		for (final Iterator<String> it = letters.iterator(); it.hasNext();) {
			drive = it.next();
			drivesButtons.addComponent(new Button(drive, new Button.ClickListener() {

				@Override
				public final void buttonClick(final Button.ClickEvent event) {
					// The root is read back from the button caption, which equals its map key,
					// rather than from the loop variable declared outside the loop.
					final String key = event.getButton().getCaption();
					if (key != null && drives.containsKey(key)) {
						// A new container restarts the tree at the chosen root, keeping the same
						// xml filter.
						tree.setContainerDataSource(new FilesystemContainer(drives.get(key), "xml", true));
						tree.setCaption(key);
					}
				}
			}));
		}

		drivesButtons.setCaption("Drives");

		// Put the tree to a panel, that makes it scrollable.
		final Panel treePanel = new Panel();
		treePanel.addComponent(tree);
		treePanel.setScrollable(true);
		treePanel.setSizeFull();

		// Set the basics for the button layout.
		final HorizontalLayout buttons = UiFactory.horizontalLayout(loadButton, cancelButton);

		// VERTICAL LAYOUT
		final VerticalLayout layout = (VerticalLayout) getContent();
		layout.setSpacing(true);
		layout.addComponent(pathField);
		layout.addComponent(drivesButtons);
		layout.addComponent(treePanel);
		layout.addComponent(buttons);
		layout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
		// An expand ratio of 1 gives the tree panel all the height left over by the other rows.
		layout.setExpandRatio(treePanel, 1f);
		layout.setSizeFull();

		addActionHandler(new UiFactory.SubmitActionHandler() {

			@Override
			public final void onSubmit() {
				// Repeats the Load button's checks. Submitting is not gated by whether Load is
				// enabled, so these checks still decide the outcome.
				final File file = new File(pathField.getValue().toString());
				if (file == null) {
					showNotification("Empty path", Notification.TYPE_ERROR_MESSAGE);
				}
				else if (!file.isFile()) {
					showNotification("Not a file", Notification.TYPE_ERROR_MESSAGE);
				}
				else {
					pathListener.onPathSelected(file.getAbsolutePath());
					closeWindow();
				}
			}
		});

		setWidth(40.0f, UNITS_PERCENTAGE);
		setHeight(60.0f, UNITS_PERCENTAGE);
	}

	/**
	 * Detaches this window from its parent window; does nothing when the window is not attached.
	 */
	private void closeWindow() {
		final Window parent = getParent();
		if (parent != null) {
			parent.removeWindow(AddDataSourceWindow.this);
		}
	}
}
