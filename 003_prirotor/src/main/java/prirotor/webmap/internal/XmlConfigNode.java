package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import prirotor.misc.ConfigNode;

/** 
 * Parse and access a configuration file in XML format
 *
 * @nowarn
 */
public final class XmlConfigNode implements ConfigNode {

	public final XmlElement element;
	private final XmlConfigNode parent;

	// Bit flags from Options that switch include, ref and
	// variable resolving on or off.
	private int options = Options.DEFAULT_MODE;

	// The cache of included files.
	private Hashtable includeCache;

	// The <define> entries of this node and of its included
	// fragments. Variable resolving is enabled when
	// Options.DOES_VARIABLES is set.
	public Hashtable variables;

	/**
	 * Create a config file from an xml stream.
	 *
	 * @nowarn
	 */
	public XmlConfigNode(InputStream stream, String expectedRoot) throws IOException, ConfigException {
		// There is no base URL when reading the document from a stream,
		// any ref elements that point to relative paths are not allowed.
		{
			// The stream has no base URL, so source stays null and later includes are rejected; a
			// ref on the root must be absolute.
			XmlElement root = new XmlElement();
			root.source = null;
			root.parse(stream, null);
			if (expectedRoot != null && !root.name.equals(expectedRoot)) {
				throw new ConfigException("Name of root element does not match actual root element in input stream.");
			}
			String ref;
			// A root ref replaces the streamed document with the referenced one, which must have
			// the same root name.
			if ((ref = root.getAttribute("ref")) != null)
				root = loadDocument(resolveAbsoluteRef(ref), expectedRoot);
			element = root;
			// we were the first, thus our parent is null
			this.parent = null;
			// Declarations are read only after element is final, so defines and includes of a
			// referenced root are the ones that count.
			processDeclarations();
		}
	}

	/** 
	 * Load the xml document from an URL.
	 *
	 * @nowarn
	 */
	public XmlConfigNode(String url, String expectedRoot) throws IOException, ConfigException {
		// Relative refs and includes in this document resolve against this URL.
		this(Url.parse(url, true), expectedRoot, null, Options.DEFAULT_MODE);
	}

	/** 
	 * Load the xml document from an URL.
	 *
	 * @nowarn	 */
	private XmlConfigNode(Url source, String expectedRoot, XmlConfigNode parent, int options) throws IOException, ConfigException {
		// all options are switched on, unless they are
		// copied from a parent.
		{
			{
				// if there is a ref, we'll have to work on
				// a file that IS the thing we're looking for
				element = loadDocument(source, expectedRoot);
			}
			// Options are copied before processDeclarations, so an included fragment keeps the
			// parent's include and variable switches.
			this.parent = parent;
			if (this.parent != null)
				this.options = this.parent.options;
			processDeclarations();
		}
	}

	private XmlConfigNode(XmlElement e, XmlConfigNode parent, Url source) throws IOException, ConfigException {
		// this is an inner element, copy options from parent.
		this.parent = parent;
		if (this.parent != null)
			this.options = this.parent.options;
		{
			{
				{
					String ref;
					// With refs switched off, an element carrying a ref attribute is used as it
					// stands.
					if ((options & Options.DOES_REFS) != 0 && (ref = e.getAttribute("ref")) != null) {
						element = loadDocument(resolveRef(source, ref), e.name);
					} else {
						element = e;
						// The element gets the parent's source so its own includes and refs
						// resolve against the same base.
						element.source = source;
					}
				}
			}
			processDeclarations();
		}
	}

	/**
	 * Resolve the path of a ref element relative to the current base URL. If no base URL is given
	 * add the ref as is.
	 *
	 * @nowarn
	 */
	private static Url resolveRef(Url base, String ref) {
		// Without a base, the ref must already be a full URL.
		if (base == null)
			return Url.fromUrl(ref);
		return base.resolve(ref);
	}

	/**
	 * Resolves a ref when the document was loaded from a stream. Only absolute paths
	 * are supported in this mode.
	 *
	 * @nowarn
	 */
	private static Url resolveAbsoluteRef(String ref) throws ConfigException {
		// Any failure to build the URL, such as a relative path, is reported as the stream-mode
		// ref rule.
		try {
			return Url.fromUrl(ref);
		} catch (Exception e) {
			throw new ConfigException(
				"ref-elements not allowed when XmlConfig is used with an InputStream " + "if they do not point to an absolute path.");
		}
	}

	/**
	 * Load an xml document from an URL and resolve all referenced contents. Refs
	 * are followed recursively.
	 */
	private static XmlElement loadDocument(Url url, String expectedRoot) throws IOException, ConfigException {
		// The stream is opened with gzip handling, so compressed files are read the same as plain
		// ones.
		ResourceOpener opener = StreamSource2.create(url);
		opener.gzipped = true;
		StreamSource2 stream = opener.open();

		try {
			XmlElement e = new XmlElement();
			e.source = stream.source;
			e.parse(stream.acquireStream(), stream.getName());

			if (expectedRoot != null && !e.name.equals(expectedRoot))
				throw new ConfigException("Name of root element does not match actual root element in " + url);
			String ref;
			// A ref chain is followed until a document has no ref; every link must match
			// expectedRoot, and a cycle never ends.
			if ((ref = e.getAttribute("ref")) != null)
				e = loadDocument(resolveRef(url, ref), expectedRoot);
			return e;

		} finally {
			// Closed in finally so a parse error or root mismatch does not leak the stream.
			stream.stream.close();
		}
	}

	/**
	 * Collects defines and merges variables of includes in document order; a later entry with the
	 * same name replaces an earlier one.
	 */
	private void processDeclarations() throws IOException, ConfigException {
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.elementAt(i);
			if (isDefine(child)) {
				String name, value;
				if ((name = child.getAttribute("name")) == null)
					throw new ConfigException("Invalid variable declaration, name is missing");
				if ((value = child.getAttribute("value")) == null)
					throw new ConfigException("Invalid variable declaration, value is missing");
				if (variables == null)
					variables = new Hashtable();
				variables.put(name, value);
			} else if (isInclude(child)) {
				// Loading the include here also fills the include cache used by later lookups.
				mergeVariables(child);
			}
		}
	}

	private void mergeVariables(XmlElement e) throws IOException, ConfigException {
		XmlConfigNode include = loadInclude(e);
		// The fragment keeps its own variables, not those it inherits from this node.
		Hashtable<String, String> vars = include.variables;
		if (variables == null)
			variables = new Hashtable();
		if (vars != null) {
			for (Enumeration enumeration = vars.keys(); enumeration.hasMoreElements();) {
				Object key = enumeration.nextElement();
				variables.put(key, vars.get(key));
			}
		}
	}

	private String expandValue(String val) {
		// variable, beginning with an '@'
		if (val.length() > 0 && val.charAt(0) == '@' && (options & Options.DOES_VARIABLES) != 0) {
			return lookupVariable(val.substring(1));
		}
		return val;
	}

	/**
	 * Walks up the parent chain, so a nested node sees defines of every ancestor and the nearest
	 * one wins.
	 */
	private String lookupVariable(String key) {
		XmlConfigNode variableHolder = this;
		// no recursive variables
		while (!key.startsWith("@")) {
			Object value;
			if (variableHolder.variables != null && (value = variableHolder.variables.get(key)) != null)
				return (String) value;
			// Reaching the root without a match is an unchecked error, not a default.
			if (variableHolder.parent != null)
				variableHolder = variableHolder.parent;
			else
				throw new RuntimeException("Variable " + key + " not found.");
		}
		return key;
	}

	/* (non-Javadoc)
	 * @see prirotor.misc.ConfigNode#getValue(java.lang.String)
	 */
	public String getValue(String name) {
		String buff;
		// Unlike the overloads with a default, a missing attribute is an error here.
		if ((buff = element.getAttribute(name)) == null) {
			String desc = "Missing value '" + name + "'";
			if (element.source != null)
				desc += " in element '" + getName() + "'";
			throw new WebMapException2(this, desc);
		}
		return expandValue(buff);
	}

	/* (non-Javadoc)
	 * @see prirotor.misc.ConfigNode#getValue(java.lang.String, java.lang.String)
	 */
	public String getValue(String name, String def) {
		return hasValue(name) ? expandValue(element.getAttribute(name)) : def;
	}

	/**
	 * @nowarn
	 */
	public String[] getValue(String name, String[] def) {
		// Splits on single spaces after variable expansion.
		return hasValue(name) ? StringSplitter.split(expandValue(element.getAttribute(name)), ' ') : def;
	}

	public float getValue(String name, float def) {
		if (hasValue(name)) {
			String buff = expandValue(element.getAttribute(name));
			try {
				return Float.valueOf(buff).floatValue();
			} catch (NumberFormatException e) {
				throw invalidValueException(name);
			}
		} else
			return def;
	}

	public double getValue(String name, double def) {
		if (hasValue(name)) {
			String buff = expandValue(element.getAttribute(name));
			try {
				// Parsed through a locale-aware helper, unlike the float overload.
				return WebMapUtils.parseLocaleDouble(buff);
			} catch (NumberFormatException e) {
				throw invalidValueException(name);
			}
		} else
			return def;
	}

	public int getValue(String name, int def) {
		if (hasValue(name)) {
			String buff = expandValue(element.getAttribute(name));
			try {
				return Integer.parseInt(buff);
			} catch (NumberFormatException e) {
				throw invalidValueException(name);
			}
		} else
			return def;
	}

	public boolean getValue(String name, boolean def) {
		if (hasValue(name)) {
			String buff = expandValue(element.getAttribute(name));
			// Any text other than "true", in any case, reads as false instead of failing.
			return buff.equalsIgnoreCase("true");
		} else
			return def;
	}

	public boolean hasValue(String name) {
		return (element.getAttribute(name) != null);
	}

	public String getContents() {
		String c = element.contents;
		return c == null ? "" : c;
	}

	private NumberFormatException invalidValueException(String name) {
		// Message names the attribute, element and line, and the source file when known.
		String desc = "Invalid value for attribute \"" + name + "\" in element \"" + element.name + "\" on line " + element.line;

		if (element.source != null)
			desc += "\nin \"" + element.source + "\"";
		desc += ".";

		return new NumberFormatException(desc);
	}

	/**
	 * Returns the first direct child with this name, searching included fragments in place in
	 * document order; null when none matches.
	 */
	private XmlConfigNode findSubNode(String name) throws IOException, ConfigException {
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++) {
			XmlElement e = (XmlElement) children.elementAt(i);

			if (e.name.equals(name)) {
				// A fresh node is built on every call, so refs are loaded again each time.
				return new XmlConfigNode(e, this, element.source);
			}

			// recursive call to find <include> elements
			XmlConfigNode next;
			if (isInclude(e) && (next = loadInclude(e).findSubNode(name)) != null)
				return next;
		}
		return null;
	}

	public String getName() {
		return element.name;
	}

	private void collectNodes(ObjectList c, String name) throws IOException, ConfigException {
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++) {
			XmlElement e = (XmlElement) children.elementAt(i);
			if (isDefine(e))
				continue;

			// Include contents are spliced in at the include's position, keeping document order.
			if (isInclude(e))
				loadInclude(e).collectNodes(c, name);
			else if (e.name.equals(name))
				c.add(new XmlConfigNode(e, this, element.source));
		}
	}

	private void collectNodes(ObjectList c) throws IOException, ConfigException {
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++) {
			XmlElement e = (XmlElement) children.elementAt(i);
			if (isDefine(e))
				continue;

			if (isInclude(e))
				loadInclude(e).collectNodes(c);
			else
				c.add(new XmlConfigNode(e, this, element.source));
		}
	}

	private boolean isInclude(XmlElement e) {
		return ((options & Options.DOES_INCLUDES) != 0 && e.name.equalsIgnoreCase("include"));
	}

	private boolean isDefine(XmlElement e) {
		return ((options & Options.DOES_VARIABLES) != 0 && e.name.equalsIgnoreCase("define"));
	}

	private XmlConfigNode loadInclude(XmlElement include) throws IOException, ConfigException {
		// includes need a source URL to resolve the file against
		if (element.source == null) {
			throw new ConfigException("include-elements not allowed when Config is used with an InputStream");
		}

		String file;
		if ((file = include.getAttribute("file")) == null)
			throw new ConfigException("Invalid include declaration, file is missing");

		Url url = resolveRef(element.source, file);

		// perform inclusion
		XmlConfigNode cached = includeCache == null ? null : (XmlConfigNode) includeCache.get(url);
		// The cached fragment takes this node's options, but keeps its first parent for variable
		// lookup.
		if (cached != null) {
			cached.options = options;
			return cached;
		} else {
			// Fragments must have the root element "fragment".
			XmlConfigNode root = new XmlConfigNode(url, "fragment", this, Options.DEFAULT_MODE);

			if (includeCache == null) {
				includeCache = new Hashtable();
			}
			// Cached per node and per resolved URL, so two nodes including one file each load it.
			includeCache.put(url, root);
			return root;
		}
	}

	public String absolutePath(String relpath) {
		// Same rule as resolveRef: relative paths need a source.
		return ((element.source == null ? Url.fromUrl(relpath) : element.source.resolve(relpath))).toString();
	}

	public Enumeration getNames() {
		return element.attributes.keys();
	}

	/* (non-Javadoc)
	 * @see prirotor.misc.ConfigNode#getSubNode(java.lang.String)
	 */
	public ConfigNode getSubNode(String name) throws WebMapException2 {
		try {
			return findSubNode(name);
		} catch (Exception e) {
			// Load and parse failures are rewrapped with the requested name appended.
			throw new WebMapException2(this, e.getMessage() + " (" + name + ")");
		}
	}

	/* (non-Javadoc)
	 * @see prirotor.misc.ConfigNode#getSubNodes(java.lang.String)
	 */
	public ConfigNode[] getSubNodes(String name) throws WebMapException2 {
		ObjectList buff = new ObjectList();
		try {
			collectNodes(buff, name);
		} catch (Exception e) {
			throw new WebMapException2(this, e.getMessage() + " (" + name + ")");
		}
		return toNodeArray(buff);
	}

	/* (non-Javadoc)
	 * @see prirotor.misc.ConfigNode#getSubNodes()
	 */
	public ConfigNode[] getSubNodes() throws WebMapException2 {
		ObjectList buff = new ObjectList();
		try {
			collectNodes(buff);
		} catch (Exception e) {
			throw new WebMapException2(this, e.getMessage());
		}
		return toNodeArray(buff);
	}

	private static XmlConfigNode[] toNodeArray(ObjectList c) {
		XmlConfigNode[] result = new XmlConfigNode[c.count];
		for (int i = 0; i < result.length; i++) {
			result[i] = (XmlConfigNode) c.items[i];
		}
		return result;
	}

	/**
	 * Returns the absolute path value.
	 *
	 * @nowarn
	 */
	public String getAbsolutePathValue(String name) {
		String relPath = getValue(name);
		// getValue throws on a missing attribute, so this null branch is reached only if expansion
		// yields null.
		if (relPath == null)
			return null;
		else
			return absolutePath(relPath);
	}

	private static final class Options {
		private static final int DOES_INCLUDES = 1;
		private static final int DOES_REFS = 2;
		/**
		 * Flags are combined by bitwise OR; DEFAULT_MODE is 7 with all three set.
		 */
		private static final int DOES_VARIABLES = 4;

		/**
		 * Defaults are true for all modes
		 */
		public static final int DEFAULT_MODE = DOES_INCLUDES | DOES_REFS | DOES_VARIABLES;
	}
}
