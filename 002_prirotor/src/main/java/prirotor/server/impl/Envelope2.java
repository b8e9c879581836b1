/*
 * Holds two separate groups of code: Log4j helpers that swap a logger's appenders and wrap
 * appenders in an AsyncAppender, and an immutable rectangle stored as its minimum corner plus
 * width and height, with every coordinate snapped to a multiple of 1E-6.
 */
package prirotor.server.impl;

import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.eclipse.jdt.annotation.NonNull;

public class Envelope2 {

	/**
	 * Leaves the given appender as the logger's only one and starts it; AbstractLogWriter calls
	 * this with its async wrapper.
	 */
	public static void replaceAppenders(@NonNull Logger pLogger, @NonNull AbstractAppender pAppender) {
		for (Appender lBaseAppender : pLogger.getAppenders().values()) {
			pLogger.removeAppender(lBaseAppender);
		}

		pLogger.addAppender(pAppender);

		pAppender.start();
	}

	/**
	 * Builds an AsyncAppender that refers to each child by name at level ALL; the children are
	 * registered in the configuration given to it so it can look them up by those names.
	 */
	static AsyncAppender createAsyncAppender(@NonNull String pName, @NonNull AbstractAppender... pChildAppenders) {

		DefaultConfiguration lConfiguration = new DefaultConfiguration();

		// Every child appender is registered with the configuration.
		for (AbstractAppender lChildAppender : pChildAppenders) {
			lConfiguration.addAppender(lChildAppender);
		}

		return
			AsyncAppender.newBuilder()
				.setConfiguration(lConfiguration)
				.setName(pName)
				.setAppenderRefs(
					Stream.of(pChildAppenders)
						.map(a -> AppenderRef.createAppenderRef(a.getName(), Level.ALL, null))
						.toArray(length -> new AppenderRef[length]))
				.build();
	}

	public final double x;
	public final double y;
	public final double width;
	public final double height;

	/*
	 * Note: the constructor sets the west, south (x, y) coordinates, and the getters calculate
	 * the east, north (x+width, y+height) coordinates.
	 */
	public Envelope2(double pMinX, double pMinY, double pMaxX, double pMaxY) {
		super();
		x = snap(pMinX);
		y = snap(pMinY);
		// Width comes from the snapped corners, so x + width lands on the snapped maximum up to
		// floating-point error.
		width = snap(pMaxX) - snap(pMinX);
		height = snap(pMaxY) - snap(pMinY);
	}

	/**
	 * Distances are fractions of the size added on each side: width 10 with 0.1 grows by 1 on the
	 * left and on the right, giving width 12.
	 */
	public Envelope2 inflate(double pXDistance, double pYDistance) {
		double lDX = pXDistance * width;
		double lDY = pYDistance * height;

		return new Envelope2(x - lDX, y - lDY, x + width + lDX, y + height + lDY);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getMaxX() {
		return x + width;
	}

	public double getMaxY() {
		return y + height;
	}

	/*
	 * Rounds the value to a multiple of 1E-6.
	 */
	private static double snap(double pV) {
		// For example, 1.23456789 becomes 1.234568.
		return Math.round(pV / 1E-6) * 1E-6;
	}
}
