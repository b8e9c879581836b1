package prirotor.server.impl;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Shows one row per zoom step with a bar and a fraction, then one row per rectangle, then a spacer
 * row, and a total heading below the grid.
 */
public final class ZoomStatusPanel extends Panel {

	private final GridLayout grid = new GridLayout();

	/**
	 * Creates a panel that shows the progress of each zoom step as a progress bar
	 * 
	 * @param offs progress per zoom step
	 * @param areas array of areas of interest
	 */
	public ZoomStatusPanel(TileOffsets offs, TileCacherInfo.Area[] areas) {
		super("Current Status");

		// Every row adds exactly three cells, so three columns keep labels, bars and fractions
		// aligned.
		grid.setColumns(3);
		grid.setSpacing(true);

		// for each zoom level
		int zoom = 0;
		// Zoom numbers are counted from 0 in the order of offs.groups.
		for (TileOffsets.OffsetGroup group : offs.groups) {
			IntPair groupSum = group.sum();

			Label textLbl = new Label("ZoomStep " + zoom + ":");
			addToGrid(textLbl);

			// When groupSum.second is 0 the float division gives NaN or infinity rather than
			// throwing.
			float f = (float)groupSum.first / groupSum.second;
			ProgressIndicator p = new ProgressIndicator(f);
			p.setWidth("300px");
			addToGrid(p);

			Label fractionLbl = new Label(formatProgress(groupSum));
			addToGrid(fractionLbl);

			// The rows for a step's rectangles follow that step's own row in the grid.
			addRectangleRows(group.offsets, areas);
			addSpacerRow();

			++zoom;
		}
		// The grid is added only after it has been filled.
		addComponent(grid);

		// print summary
		IntPair sum = offs.total();
		Label summary = UiFactory.heading2Label("Total: " + formatProgress(sum));
		addComponent(summary);
	}

	/**
	 * Three cells fill one whole row of the three-column grid.
	 */
	private void addSpacerRow() {
		for(int k = 0; k < 3; ++k) {
			Label l = new Label(" ");
			l.setHeight("20px");
			grid.addComponent(l);
		}
	}

	/**
	 * Prints the progress of each rectangle as a row
	 */
	private void addRectangleRows(Iterable<IntPair> offs, TileCacherInfo.Area[] rectangles) {
		// The rectangle index i also indexes areas, so areas needs at least as many entries as the
		// group has offsets, or the lookup throws ArrayIndexOutOfBoundsException.
		int i = 0;
		for(IntPair curOff : offs) {
			// what rectangle is this?
			VerticalLayout vl = new VerticalLayout();
			Label index = createLabel("<span style='font-size: small;'>Rectangle " + i + ":</span>");
			vl.addComponent(index);
			// The name is escaped before it is put into XHTML markup.
			Label name = createLabel("<span style='font-size: x-small; color: gray;'>" + StringEscapeUtils.escapeHtml4(rectangles[i].name) + "</span>");
			vl.addComponent(name);
			addToGrid(vl);

			// print progressbar
			float f = (float)curOff.first / curOff.second;
			ProgressIndicator p = new ProgressIndicator(f);
			p.setWidth("200px");
			addToGrid(p);

			// print text label
			Label text = new Label(formatProgress(curOff));
			addToGrid(text);

			++i;
		}
	}

	/**
	 * The label renders its text as XHTML, so the markup in the text takes effect.
	 */
	private static Label createLabel(String text) {
		return new Label(text, Label.CONTENT_XHTML);
	}

	private void addToGrid(Component comp) {
		grid.addComponent(comp);
		grid.setComponentAlignment(comp, Alignment.MIDDLE_LEFT);
	}
	
	/** Formats progress into "{@code [x%] [(x/z)]}" */
	private static String formatProgress(IntPair progress) {
		// For example, 25 and 100 give "25% ( 25 / 100)".
		String percent = formatPercent(progress);
		String counts = formatCounts(progress);
		return percent + " " + counts;
	}
	
	/** Formats progress into "x%", or "Completed" when full */
	private static String formatPercent(IntPair progress) {
		String ret;
		if(progress.isFull()) {
			ret = "Completed";
		} else {
			// For example, 1 of 3 gives 33.33, which rounds to "33%".
			int progressPercent = Math.round((float)progress.first / progress.second * 100);
			ret = progressPercent + "%";
		}
		return ret;
	}

	/** Formats progress into "(x/z)" */
	private static String formatCounts(IntPair progress) {
		return new StringBuilder()
			.append("( ")
			.append(progress.first)
			.append(" / ")
			.append(progress.second)
			.append(")")
			.toString();
	}

}
