package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import prirotor.misc.XmlParseException;

/**
 * An element of a parsed XML document: its name, attributes, child elements, text contents and
 * the line it starts on. {@link #parse} reads a whole document into the root element.
 */
public final class XmlElement {

	public String name;

	public final Hashtable<String, String> attributes = new Hashtable<>();

	/**
	 * The text inside the element, less the line breaks and indentation around it; spaces on the
	 * line of its tags stay (a separator ", " or " "). Null when there is none, or only spaces
	 * between child elements.
	 */
	public String contents;

	/** The document the element was read from; null for a stream without one. */
	public Url documentUrl;

	public int lineNumber;

	private final Vector<XmlElement> children = new Vector<>();

	public final String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public final Vector<XmlElement> getChildren() {
		return children;
	}

	/**
	 * Reads a document into this element, which becomes its root.
	 *
	 * @param contentType the content type the stream was served with, or null; a charset in it
	 *                    takes the place of the document's own encoding declaration.
	 */
	public final void parse(InputStream stream, String contentType) throws XmlParseException, IOException {
		final InputSource source = new InputSource(stream);
		final String charset = charsetOf(contentType);
		// A charset from the content type overrides the document's encoding declaration.
		if (charset != null) source.setEncoding(charset);
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities are not fetched, so a document cannot pull in other files or URLs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser parser = factory.newSAXParser();
			parser.parse(source, new TreeBuilder());
		} catch (SAXParseException e) {
			// The line, and the document when known, are added to the parser's message.
			throw new XmlParseException(e.getMessage() + " (line " + e.getLineNumber()
				+ (documentUrl == null ? "" : " in " + documentUrl) + ")");
		} catch (SAXException | ParserConfigurationException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType == null) return null;
		// For example, text/xml; charset="UTF-8"; x=y gives UTF-8. The lower-case copy is used
		// only to find the position.
		final int index = contentType.toLowerCase().indexOf("charset=");
		if (index < 0) return null;
		// 8 is the length of "charset=".
		String charset = contentType.substring(index + 8).trim();
		final int end = charset.indexOf(';');
		if (end >= 0) charset = charset.substring(0, end).trim();
		return charset.replace("\"", "");
	}

	/** Fills this element from the SAX events of one document. */
	private final class TreeBuilder extends DefaultHandler {
		private final Vector<XmlElement> open = new Vector<>();
		private final Vector<StringBuilder> texts = new Vector<>();
		private Locator locator;

		@Override
		public void setDocumentLocator(Locator documentLocator) {
			this.locator = documentLocator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// The first element fills this one; every later element is a new child of the
			// innermost open element.
			final XmlElement element = open.isEmpty() ? XmlElement.this : new XmlElement();
			if (!open.isEmpty()) {
				// The root keeps the document it was given; the children copy it.
				element.documentUrl = documentUrl;
				open.lastElement().children.add(element);
			}
			element.name = qName;
			// -1 when the parser gives no locator.
			element.lineNumber = locator == null ? -1 : locator.getLineNumber();
			for (int i = 0; i < atts.getLength(); ++i) {
				element.attributes.put(atts.getQName(i), atts.getValue(i));
			}
			open.add(element);
			texts.add(new StringBuilder());
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text outside every element is dropped.
			if (!texts.isEmpty()) texts.lastElement().append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			final XmlElement element = open.remove(open.size() - 1);
			// Removes whitespace up to and including a first line break, and from a last line
			// break on: a line break, "  a, b", another line break and two spaces become "a, b".
			final String text = texts.remove(texts.size() - 1).toString().replaceAll("^\\s*\n\\s*|\\s*\n\\s*$", "");
			// && binds tighter than ||: null for empty text, or for whitespace-only text in an
			// element with children.
			element.contents = text.isEmpty() || !element.children.isEmpty() && text.trim().isEmpty() ? null : text;
		}
	}
}
