/*
 * Lets the user pick an expiry date or tick a Never expire box; ticking the box disables the date
 * picker, and a ticked box or an empty picker is reported as the far-future date from HttpDates.
 * setDate and formatDate map that far-future date back to the ticked box or to the text Never
 * expires.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.InlineDateField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public final class ExpiryPanel extends VerticalLayout {

	private final DateField dateField;
	private final CheckBox neverExpireBox;

	/**
	 * Inline calendar; the argument sets the initial state of the never-expire box.
	 */
	public ExpiryPanel(boolean pFullWidth) {
		this.dateField = new InlineDateField();

		this.dateField.setResolution(4);

		this.neverExpireBox = createNeverExpireBox();

		addComponent(dateField);

		addComponent(neverExpireBox);

		neverExpireBox.setValue(pFullWidth);
	}

	/**
	 * Full-size layout with a pop-up date field spanning the full width; the box starts unticked.
	 */
	public ExpiryPanel(boolean pFullWidth, boolean pCompact) {
		setSizeFull();

		this.dateField = new DateField();

		this.dateField.setResolution(4);
		this.dateField.setWidth("100%");

		neverExpireBox = createNeverExpireBox();

		neverExpireBox.setValue(false);

		addComponent(dateField);

		addComponent(neverExpireBox);
	}

	private CheckBox createNeverExpireBox() {
		CheckBox lBox = new CheckBox("Never expire");

		// Sends each change to the server at once so the date field's enabled state follows the
		// box.
		lBox.setImmediate(true);

		lBox.addListener((Property.ValueChangeListener & Serializable) pEvent -> {
			boolean lNeverExpire = (boolean)pEvent.getProperty().getValue();

			dateField.setEnabled(!lNeverExpire);
		});

		return lBox;
	}

	public final Date getDate() {
		boolean lNeverExpire = neverExpireBox.booleanValue();

		Date lDate = (Date)dateField.getValue();

		if (lNeverExpire || lDate == null) {
			lDate = HttpDates.farFutureDate();
		}

		return lDate;
	}

	/**
	 * A far-future date only ticks the box and leaves the date field holding its previous value.
	 */
	public final void setDate(Date pDate) {
		if (HttpDates.isFarFuture(pDate)) {
			neverExpireBox.setValue(true);

			return;
		}

		neverExpireBox.setValue(false);

		dateField.setValue(pDate);
	}

	public static String formatDate(Date pDate) {
		if (HttpDates.isFarFuture(pDate)) {
			return "Never expires";
		}

		// Uses the default time zone; Calendar months count from 0, hence the +1, so the fifth of
		// March gives <year>-03-05.
		Calendar lCalendar = Calendar.getInstance();

		lCalendar.setTime(pDate);

		return Integer.toString(lCalendar.get(Calendar.YEAR)) + '-' +
			padTwo(lCalendar.get(Calendar.MONTH) + 1) + '-' + padTwo(lCalendar.get(Calendar.DAY_OF_MONTH));
	}

	private static String padTwo(int bV) {
		return (bV < 10) ?("0" + bV) :Integer.toString(bV);
	}

	/**
	 * Passes the flag on to both children so neither can be edited.
	 */
	@Override
	public final void setReadOnly(boolean pReadOnly) {
		super.setReadOnly(pReadOnly);

		dateField.setReadOnly(pReadOnly);
		neverExpireBox.setReadOnly(pReadOnly);
	}
}
