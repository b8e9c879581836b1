/*
 * Wraps a read-only JTextPane that renders HTML for the map, passing hyperlink events to a
 * GrClosure and loading images through a CachedImageEditorKit. Each image update resizes the pane
 * to its content's preferred size, so the pane grows as images arrive.
 */
package prirotor.webmap.internal;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Handles drawing of Html on the map using Swing components.
 */
public final class HtmlPane
{

    JTextPane pane;
    final boolean enabled;

    Container container;

    public HtmlPane(final WebMapContext context, boolean enabled)
    {
        // The context's image observer must be an AWT Container, or construction fails with
        // IllegalStateException.
        if (context.imageObserver instanceof Container)
        {
            this.container = (Container) context.imageObserver;
        }

        if (container == null)
        {
            throw new IllegalStateException("Update reciever component should be a container!");
        }

        pane = new JTextPane();
        pane.setEditorKit(new HTMLEditorKit()
        {
            protected final Parser getParser()
            {
                try
                {
                    // The parser class is loaded by name, and any failure yields a null parser
                    // instead of an exception.
                    final Class _class = Class.forName("javax.swing.text.html.parser.ParserDelegator");
                    return (Parser) _class.newInstance();
                }
                catch (Throwable e)
                {
                    return null;
                }
            }
        });
        pane.setContentType("text/html");

        final EditorKit ek = new CachedImageEditorKit(context, new ImageObserver()
        {
            public final boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
            {
                resizeToFit();

                // Under the ImageObserver contract, returning true asks for further updates, which
                // continues while width or height is still unknown (-1).
                if (width == -1 || height == -1)
                {
                    return true;
                }

                return false;
            }
        });

        pane.setEditorKit(ek);
        pane.addHyperlinkListener(new GrClosure(context));
        pane.setEditable(false);
        // 0x7fff pixels in each direction gives the content room to lay out before resizeToFit
        // shrinks the pane.
        pane.setSize(0x7fff, 0x7fff);

        final Document document = pane.getEditorKit().createDefaultDocument();
        pane.setDocument(document);

        this.enabled = enabled;
    }

    void resizeToFit()
    {
        // A preferred size that is already set is cleared first, so getPreferredSize is recomputed
        // from the content; five pixels of width are then added.
        if (pane.isPreferredSizeSet())
        {
            pane.setPreferredSize(null);
        }

        final Dimension preferredSize = pane.getPreferredSize();
        preferredSize.width = preferredSize.width + 5;
        pane.setPreferredSize(preferredSize);
        pane.setSize(preferredSize);
    }
}
