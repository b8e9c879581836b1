package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One element of a parsed xml document: its name, attributes, text contents, child elements and
 * the line it starts on. XmlConfig builds its configuration nodes on these.
 */
public final class ErrorRecord {
	public String name;
	public final Hashtable attributes = new Hashtable();
	/** The element's text, or null when it has none. */
	public String contents;
	/**
	 * Stays -1 unless the parser supplies a locator.
	 */
	public int line = -1;
	/** The document the element was read from; null for a plain stream. */
	public ResourceUrl source;
	private final Vector children = new Vector();

	public final String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	/** The child elements, as ErrorRecords in document order. */
	public final Vector getChildren() {
		return children;
	}

	/**
	 * Reads a whole document into this element, which becomes its root element. A charset in the
	 * content type is used for the bytes; else the document's own declaration decides.
	 */
	public final void load(InputStream in, String contentType) throws IOException, ConfigException {
		InputSource input = new InputSource(in);
		if (contentType != null) {
			// "charset=" is matched in any case and everything after it is taken. Quotes become
			// spaces and are trimmed, so 'text/xml; charset="UTF-8"' gives UTF-8.
			int i = contentType.toLowerCase().indexOf("charset=");
			if (i >= 0) {
				input.setEncoding(contentType.substring(i + 8).replace('"', ' ').trim());
			}
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness, element and attribute names are the qualified names as
			// written, prefix included.
			factory.setNamespaceAware(false);
			factory.newSAXParser().parse(input, new Builder());
		}
		catch (SAXException x) {
			// Parse errors become ConfigException, naming the source when it is known.
			throw new ConfigException("Invalid xml" + (source == null ? "" : " in " + source) + ": " + x.getMessage());
		}
		catch (javax.xml.parsers.ParserConfigurationException x) {
			throw new ConfigException(x.getMessage());
		}
	}

	private final class Builder extends DefaultHandler {
		private final Vector open = new Vector();
		private final Vector texts = new Vector();
		private Locator locator;

		public final void setDocumentLocator(Locator l) {
			locator = l;
		}

		public final void startElement(String uri, String localName, String qName, Attributes atts) {
			// The first element is the root and fills this record; each later element is a new
			// record.
			ErrorRecord e = open.isEmpty() ? ErrorRecord.this : new ErrorRecord();
			e.name = qName;
			e.line = locator == null ? -1 : locator.getLineNumber();
			e.source = source;
			for (int i = 0; i < atts.getLength(); i++) {
				e.attributes.put(atts.getQName(i), atts.getValue(i));
			}
			// A child joins its parent's list when it opens, so children keep document order.
			if (!open.isEmpty()) {
				((ErrorRecord) open.lastElement()).children.addElement(e);
			}
			open.addElement(e);
			texts.addElement(new StringBuffer());
		}

		public final void characters(char[] ch, int start, int length) {
			// Text outside any open element is dropped.
			if (!texts.isEmpty()) {
				((StringBuffer) texts.lastElement()).append(ch, start, length);
			}
		}

		public final void endElement(String uri, String localName, String qName) {
			ErrorRecord e = (ErrorRecord) open.remove(open.size() - 1);
			// open and texts are pushed and popped together, so both pops belong to this element.
			// Child text is not included, so "<a>x<b/>y</a>" gives contents "xy".
			String text = texts.remove(texts.size() - 1).toString().trim();
			e.contents = text.length() == 0 ? null : text;
		}
	}
}
