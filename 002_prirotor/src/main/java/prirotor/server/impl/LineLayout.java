/*
 * Turns each event into its formatted message text plus a newline in UTF-8, with no timestamp,
 * level or logger name added.
 */
package prirotor.server.impl;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

public final class LineLayout extends AbstractStringLayout {

	protected LineLayout() {
		super(StandardCharsets.UTF_8);
	}

	@Override
	public final String toSerializable(LogEvent pEvent) {
		return pEvent.getMessage().getFormattedMessage() + "\n";
	}
}
