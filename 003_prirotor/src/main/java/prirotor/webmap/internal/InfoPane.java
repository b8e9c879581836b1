package prirotor.webmap.internal;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JTextPane;

// -------------------------------------------------------------------------
/**
 * An HTML text pane that resizes itself as images load.
 */
public final class InfoPane
{

	/**
	 * Text area in which to display HTML.
	 */
	JTextPane textPane;

	/**
	 * The container of the view.
	 */
	Container container;

	/**
	 * The update flag given at construction.
	 */
	final boolean updatable;

////////////////////////////////////////////////
// Object.
////////////////////////////////////////////////

	/**
	 * Constructs an HTML display.
	 *
	 * @param view_ view whose component must be a container
	 * @param update_ the update flag
	 */
	public InfoPane(MapView2 view_, boolean update_)
	{
		// The containing panel.

		container = view_.imageObserver instanceof Container ? (Container) view_.imageObserver : null;
		// The pane needs a container to resize against, so construction fails early without one.
		if (container == null)
		{
			throw new IllegalStateException("Update reciever component should be a container!");
		}

		textPane = new JTextPane();

		// An empty editor kit to get a non-null parser.

		textPane.setEditorKit(new ParserEditorKit(this));

		textPane.setContentType("text/html");

		// An editor kit whose image observer resizes the text pane as
		// images load.

		textPane.setEditorKit(new ImageHtmlEditorKit(view_, new ImageUpdateObserver(this)));

		// Receive hyperlink clicks.

		textPane.addHyperlinkListener(new HyperlinkHandler(view_));

		textPane.setEditable(false);

		// The large initial size lets preferred-size layout run without wrapping to a small width.
		textPane.setSize(Short.MAX_VALUE, Short.MAX_VALUE);

		// Set an empty document.

		textPane.setDocument(textPane.getEditorKit().createDefaultDocument());

		// This flag is set last, after all the setup calls.
		updatable = update_;
	}


    void resizeToFit()
    {
        if (textPane.isPreferredSizeSet())
        {
            // The preferred size is cleared so getPreferredSize recomputes it from the content
            // rather than returning the old value.
            textPane.setPreferredSize(null);
        }

        Dimension d = textPane.getPreferredSize();
        // Adds 5 pixels of width on top of the measured preferred width.
        d.width += 5;
        textPane.setPreferredSize(d);
        textPane.setSize(d);
    }

} // class InfoPane
