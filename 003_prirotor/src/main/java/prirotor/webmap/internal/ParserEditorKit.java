package prirotor.webmap.internal;

import javax.swing.text.html.HTMLEditorKit;

final class ParserEditorKit extends HTMLEditorKit
{

////////////////////////////////////////////////
// Object.
////////////////////////////////////////////////

	/**
	 * Constructs a parser editor kit.
	 *
	 * @param pane  the reader panel
	 */
	ParserEditorKit(InfoPane pane)
	{
	} // ParserEditorKit()

	////////////////////////////////////////////////
	// DefaultEditorKit overrides
	////////////////////////////////////////////////

	// Override.
	protected final Parser getParser()
	{
		// The parser is loaded by name, so a failure to load returns null instead of throwing.
		try
		{
			final Class parserClass = Class.forName(
					"javax.swing.text.html.parser.ParserDelegator");
			return (Parser) parserClass.newInstance();
		}
		catch (Throwable e)
		{
			return null;
		}
	} // getParser()

} // class ParserEditorKit
