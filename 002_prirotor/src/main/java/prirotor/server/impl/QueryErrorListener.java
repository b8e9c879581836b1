/*
 * Collects lexer and parser syntax errors into one readable text instead of letting ANTLR print
 * them. Each report becomes a "Could not parse line L:C ..." sentence, with hints for comma
 * problems and for reserved words used as column names. The sentences pile up in errors, which the
 * caller checks after parsing.
 */
package prirotor.server.impl;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueryErrorListener extends BaseErrorListener implements ANTLRErrorListener {

	@Override
	public final void syntaxError(final Recognizer<?, ?> recognizer,
			final Object offendingSymbol, final int line,
			final int charPositionInLine, final String msg,
			final RecognitionException e) {
		String text = "Could not parse line " + line + ":"
				+ charPositionInLine + " "
				+ msg.replace("K_", "");
		if (msg.contains("expecting {')', ','"))
			text += " Please check your commas.";
		if (msg.startsWith("mismatched input") || msg.startsWith("extraneous input") || msg.startsWith("no viable alternative")) {
			// The name is the first quoted token in the message, quotes included. For "mismatched
			// input 'select' expecting ..." it is "'select'", which lowercases into a reserved
			// case and yields the hint '[select]'.
			final int namestart = msg.indexOf('\'');
			final String name = msg.substring(namestart, msg.indexOf('\'', namestart + 1) + 1);
			final boolean reserved;
			switch (name.toLowerCase()) {
			case "'csv'":
			case "'from'":
			case "'geofile'":
			case "'inline'":
			case "'locationservice'":
			case "'database'":
			case "'preload'":
			case "'select'":
				reserved = true;
				break;
			default:
				reserved = false;
			}
			if (reserved)
				text += ". " + name	+ " is a reserved word and can not be used in column names. Please use brackets around reserved word if you want to use them as column names like '[" + name.substring(1, name.length() - 1) + "]'.";
		}
		// Messages are appended with no separator, so an empty buffer after parsing means no
		// errors were reported.
		errors.append(text);
		LOG.trace(text);
	}

	StringBuffer errors = new StringBuffer();
	private static final Logger LOG = LogManager
			.getLogger("com.mivalor.geoanalytics.parser.LexicalErrorListener");
}
