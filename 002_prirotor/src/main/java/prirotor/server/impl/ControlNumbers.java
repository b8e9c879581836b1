package prirotor.server.impl;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks the control number that an administrator enters together with a LEF licence.
 * <p>
 * How a control number is derived from a LEF serial is not part of these sources, so no control
 * number is accepted and LEF licences stay unusable; the XML licences are not affected.
 */
public final class ControlNumbers {

	private ControlNumbers() {
	}

	/**
	 * @param serial the serial (header line) of the LEF licence.
	 * @param controlNumber the control number entered for it, or null.
	 * @return whether the control number belongs to the serial.
	 */
	public static boolean checkControlNumber(@Nullable final String serial, @Nullable final String controlNumber) {
		// Both arguments are ignored, so no null or format check is needed.
		return false;
	}
}
