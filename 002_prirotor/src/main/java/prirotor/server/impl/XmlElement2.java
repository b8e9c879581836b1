/*
 * One node of an in-memory XML tree that renders itself as text. Creating a node with a parent
 * appends it to that parent's children, so creation order is output order. Attributes keep
 * insertion order, and writeTo appends their values verbatim, so callers escape them first.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

final class XmlElement2 {
	private final String tagName;
	final XmlElement2 parent;
	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private final ArrayList<XmlElement2> children = new ArrayList<XmlElement2>();
	private final boolean leaf;

	public XmlElement2(String tagName, boolean useCapitalization, XmlElement2 parent) {
		// With capitalization, only the first character is upper-cased: "item" becomes "Item".
		this(useCapitalization ? StringUtils.capitalize(tagName) : tagName, parent, false);
	}

	private XmlElement2(String tagName, XmlElement2 parentElement, boolean isTag) {
		this.tagName = tagName;
		this.leaf = false;
		this.parent = parentElement;
		if (this.parent != null) this.parent.children.add(this);
	}

	public final void setAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	public final void writeTo(StringBuffer sb) {
		if (this.leaf) sb.append(this.tagName);
		else {
			sb.append("<").append(this.tagName);
			for (final String name : this.attributes.keySet()) {
				final String value = this.attributes.get(name);
				sb.append(" ").append(name).append("=\"").append(value).append("\"");
			}
			final int size = this.children.size();
			// A node without children closes itself as "<name ... />". Otherwise its children
			// follow, one per line, between the opening and closing tags.
			if (size > 0) {
				sb.append(">\n");
				for (final XmlElement2 child : this.children)
					child.writeTo(sb);
				sb.append("</").append(this.tagName).append(">\n");
			} else {
				sb.append(" />\n");
			}
		}
	}
}
