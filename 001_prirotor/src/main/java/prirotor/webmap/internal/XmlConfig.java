/*
 * Presents an XML configuration document as a tree of ConfigNode objects with typed attribute
 * getters. Each instance wraps one parsed element. Loading follows a root-level ref attribute to
 * another document, then processElements records define children as variables and merges in the
 * variables of each include file. Child nodes are built on demand as new instances whose parent is
 * the creating node, so @-prefixed values are resolved by walking up that parent chain. The flag
 * bits switch include expansion (1), child ref following (2) and define and variable handling (4),
 * and children copy them from their parent.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import prirotor.misc.ConfigNode;

public final class XmlConfig
implements ConfigNode {

	// Config node contents
	public final ErrorRecord element;
	/**
	 * Null for a root; lookupVariable walks up through it, and child constructors copy its flags.
	 */
	private final XmlConfig parent;
	// bit 1: expand includes, bit 2: follow refs, bit 4: resolve variables
	private int flags = 7;
	/**
	 * Variable name to value, filled from define children and merged from includes; stays null
	 * until the first define or include.
	 */
	public Hashtable variables;

	// for document caching
	private Hashtable includeCache;

	/**
	 * Enumerates the attribute names of the wrapped element.
	 */
	@Override
	public final Enumeration getNames() {
		return element.attributes.keys();
	}

	public final String getName() {
		return element.name;
	}

	/**
	 * Opens an xml document and creates a configuration structure for use with
	 * the map viewer. Supports nested elements, element includes and element
	 * refs.
	 * 
	 * @param file
	 *            The file to open.
	 * @param rootName
	 *            The allowed name for root elements (e.g.:
	 *            &lt;rootName&gt;&lt;/rootName&gt;). If null, no checking will
	 *            be performed. If root element has a name different from
	 *            rootName an exception will be thrown.
	 * @throws IOException thrown if the requested file could not be read
	 * @throws ConfigException thrown if file format is invalid.
	 */
	public XmlConfig(String file, String rootName)
	throws IOException, ConfigException {
		// The location is parsed with parseLocation; the result has no parent and all flags set.
		this(ResourceUrl.parseLocation(file, true), rootName, null, 7);
	}
	
	/**
	 * Reads from a stream that has no base location, so relative refs and includes cannot be
	 * resolved for this node.
	 */
	public XmlConfig(InputStream content, String rootName)
	throws IOException, ConfigException {
		ErrorRecord tmp = new ErrorRecord();
		// A null source is what later makes loadIncludeNode reject includes and makes absolutePath
		// parse names on their own.
		tmp.source = null;
		tmp.load(content, null);
		if (rootName != null) {
			if (!tmp.name.equals(rootName)) {
				throw new ConfigException("Name of root element does " +
						"not match actual root element in input stream.");
			}
		}
		String ref;
		// A ref on the stream's root replaces its whole content with the referenced document,
		// which must be an absolute location.
		if ((ref = tmp.getAttribute("ref")) == null) {
			element = tmp;
		}
		else {
			ResourceUrl url = resolveAbsoluteRef(ref);
			element = loadDocument(url, rootName);
		}
		// processElements must run after element is set, because it reads element's children.
		parent = null;
		processElements();
	}

	/**
	 * The flags argument is not read; flags start at all bits set and are overwritten by the
	 * parent's when there is one.
	 */
	private XmlConfig(ResourceUrl url, String rootName, XmlConfig p, int flags)
	throws IOException, ConfigException {
		element = loadDocument(url, rootName);
		this.flags = 7;
		parent = p;
		if (parent != null)
			this.flags = parent.flags;
		processElements();
	}

	/**
	 * Wraps a child element found under p, with url as the base for its relative locations.
	 */
	private XmlConfig(ErrorRecord content, XmlConfig p, ResourceUrl url)
	throws IOException, ConfigException {
		parent = p;
		if (parent != null)
			this.flags = parent.flags;
		String ref = null;
		// Refs on children are followed only when bit 2 is set.
		if ((flags & 2) != 0)
			ref = content.getAttribute("ref");
		if (ref != null) {
			ResourceUrl absolute = resolveRef(url, ref);
			// The referenced document's root must carry the same name as this child element.
			element = loadDocument(absolute, content.name);
		}
		else {
			element = content;
			// This sets the source on the shared element object itself, so later lookups on it
			// resolve against url.
			element.source = url;
		}
		processElements();
	}

	/**
	 * Without a base the ref must stand on its own as a location; with a base it is resolved
	 * relative to it.
	 */
	private static ResourceUrl resolveRef(ResourceUrl base, String relative) {
		if (base == null) {
			/* In this case a caller is trying to load a reference from a constructor that
			   doesn't have access to a base URL from which to resolve relative refs. */
			return ResourceUrl.parse(relative);
		}
		else {
			return base.resolve(relative);
		}
	}

	/**
	 * Any parse failure becomes a ConfigException, because a stream has no base for relative refs.
	 */
	private static ResourceUrl resolveAbsoluteRef(String ref)
	throws ConfigException {
		try {
			return ResourceUrl.parse(ref);
		}
		catch (Exception x) {
			throw new ConfigException("ref-elements not allowed when XmlConfig " +
					"is used with an InputStream if they do not point " +
					"to an absolute path.");
		}
	}

	/**
	 * Opens url, parses the root and checks its name at every hop, then follows root ref
	 * attributes recursively. For example, a.xml whose root has ref="b.xml" loads b.xml, resolved
	 * against a.xml, with the same rootName.
	 */
	private static ErrorRecord loadDocument(ResourceUrl url, String rootName)
	throws IOException, ConfigException {
		StreamSource.Builder b = StreamSource.builder(url);
		b.gzipped = true;
		StreamSource stream = b.build();
		try {
			ErrorRecord root = new ErrorRecord();
			// The source comes from the opened stream's url, which later relative lookups use as
			// their base.
			root.source = stream.url;
			root.load(stream.takeStream(), stream.getContentType());
			if (rootName != null) {
				if (!root.name.equals(rootName)) {
					throw new ConfigException("Name of root element does " +
							"not match actual root element in " +
							url);
				}
			}
			String ref;
			if ((ref = root.getAttribute("ref")) == null) {
				return root;
			}
			// The next ref is resolved against the requested url, not against stream.url.
			ResourceUrl current = url;
			url = resolveRef(current, ref);
			return loadDocument(url, rootName);
		}
		finally {
			// The stream is closed only after any nested load returns, so each document in a ref
			// chain stays open until the chain ends.
			stream.stream.close();
		}
	}

	/**
	 * Scans direct children in document order, so a later define or include overwrites an earlier
	 * value of the same name.
	 */
	private void processElements()
	throws IOException, ConfigException {
		Vector elements = element.getChildren();
		for (int i = 0; i < elements.size(); i++) {
			ErrorRecord data = (ErrorRecord)elements.elementAt(i);
			if (isDefine(data)) {
				String name = data.getAttribute("name");
				// A define needs both name and value; if either is missing, loading stops with a
				// ConfigException.
				if (name == null) {
					throw new ConfigException("Invalid variable declaration, " +
							"name is missing");
				}
				String value = data.getAttribute("value");
				if (value == null) {
					throw new ConfigException("Invalid variable declaration, " +
							"value is missing");
				}
				if (variables == null)
					variables = new Hashtable();
				variables.put(name, value);
			}
			else if (isInclude(data)) {
				processInclude(data);
			}
		}
	}

	/**
	 * Loads the include through the per-node cache and copies its variables into this node. For
	 * example, define x=1 followed by an include that defines x=2 leaves x as 2.
	 */
	private void processInclude(ErrorRecord data)
	throws IOException, ConfigException {
		XmlConfig config = loadIncludeNode(data);
		// Included configs are built with this node as parent, so their own variable lookups can
		// also reach this node's defines.
		Hashtable var = config.variables;
		if (variables == null)
			variables = new Hashtable();
		if (var != null) {
			Enumeration e = var.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				variables.put(key, var.get(key));
			}
		}
	}

	private String resolveValue(String value) {
		if (value.length() > 0 && value.charAt(0) == '@' && (flags & 4) != 0) {
			value = value.substring(1);
			value = lookupVariable(value);
		}
		return value;
	}

	/**
	 * Searches this node's variables first, then each ancestor's in turn; a name still starting
	 * with '@' is returned as it is.
	 */
	private String lookupVariable(String name) {
		XmlConfig current = this;
		while (!name.startsWith("@")) {
			if (current.variables != null) {
				Object result = current.variables.get(name);
				if (result != null) {
					return (String)result;
				}
			}
			if (current.parent != null) {
				current = current.parent;
				continue;
			}
			// Reaching the root without a match throws an unchecked exception naming the variable.
			throw new RuntimeException("Variable " + name + " not found.");
		}
		return name;
	}
	
	/**
	 * A missing attribute throws DetailedWebMapException even though it is not declared; a value
	 * that is present is resolved through variables.
	 */
	public final String getValue(String name) {
		String value;
		if ((value = element.getAttribute(name)) == null) {
			String msg = "Missing value '" + name + "'";
			// The element name is added to the message only when the node has a source location.
			if (element.source != null)
				msg += " in element '" + getName() + "'";
			// the checked exception is thrown without being declared
			throw XmlConfig.<RuntimeException>sneakyThrow(new DetailedWebMapException(this, msg));
		}
		else {
			return resolveValue(value);
		}
	}

	/**
	 * An element without text yields an empty string instead of null.
	 */
	public final String getContents() {
		return element.contents != null ? element.contents : "";
	}

	/**
	 * The default is returned as given and is not passed through variable resolution.
	 */
	public final String getValue(String name, String def) {
		if (hasValue(name)) {
			return resolveValue(element.getAttribute(name));
		}
		else {
			return def;
		}
	}
	
	/**
	 * The resolved value is split on single spaces by StringSplitter.split.
	 */
	public final String[] getValue(String name, String[] def) {
		if (hasValue(name)) {
			return StringSplitter.split(resolveValue(element.getAttribute(name)), ' ');
		}
		else
			return def;
	}

	/**
	 * Parsing errors are rethrown with a message naming the attribute, element, line and source.
	 */
	public final float getValue(String name, float def) {
		String value;
		if (hasValue(name)) {
			value = resolveValue(element.getAttribute(name));
		}
		else
			return def;
		try {
			return Float.valueOf(value).floatValue();
		}
		catch (NumberFormatException x) {
			throw invalidValueException(name);
		}
	}

	public final double getValue(String name, double def) {
		String value;
		if (hasValue(name)) {
			value = resolveValue(element.getAttribute(name));
		}
		else
			return def;
		try {
			return WebMapUtils.parseLocaleDouble(value);
		}
		catch (NumberFormatException x) {
			throw invalidValueException(name);
		}
	}

	public final int getValue(String name, int def) {
		String value;
		if (hasValue(name)) {
			value = resolveValue(element.getAttribute(name));
		}
		else
			return def;
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException x) {
			throw invalidValueException(name);
		}
	}

	public final boolean getValue(String name, boolean def) {
		String value;
		if (hasValue(name)) {
			value = resolveValue(element.getAttribute(name));
		}
		else
			return def;
		// Any value other than "true" in any letter case, such as "yes", gives false without an
		// error.
		return value.equalsIgnoreCase("true");
	}

	/**
	 * An attribute that is present but empty still counts as having a value.
	 */
	public final boolean hasValue(String name) {
		return element.getAttribute(name) == null ? false : true;
	}

	/**
	 * Resolves the value against this element's source location; a missing attribute throws, as
	 * getValue does.
	 */
	public final String getAbsolutePathValue(String name) {
		String path = getValue(name);
		return path != null ? absolutePath(path) : null;
	}

	/**
	 * With no source, the name is parsed on its own; otherwise it is resolved relative to the
	 * document it came from.
	 */
	public final String absolutePath(String name) {
		return (element.source == null ? ResourceUrl.parse(name) :
			element.source.resolve(name)).toString();
	}

	private NumberFormatException invalidValueException(String key) {
		String msg = "Invalid value for attribute " +
				"\"" + key + "\" " +
				"in element \"" + element.name + "\" " +
				"on line " + element.line;
		if (element.source != null) {
			msg += "\nin \"" + element.source + "\"";
		}
		msg += ".";
		return new NumberFormatException(msg);
	}

	/**
	 * Returns the first child with this name in document order. An include reached first is
	 * searched in place, so a match inside it wins over a later direct child.
	 */
	private XmlConfig findSubNode(String name)
	throws IOException, ConfigException {
		Vector elements = element.getChildren();
		for (int i = 0; i < elements.size(); i++) {
			ErrorRecord tmp = (ErrorRecord)elements.elementAt(i);
			// Each call wraps the element in a new XmlConfig, so the caller receives a fresh node
			// whose parent is this one.
			if (tmp.name.equals(name)) {
				return new XmlConfig(tmp, this, element.source);
			}
			/* Look into includes */
			if (isInclude(tmp)) {
				// Includes come from the cache, so repeated searches do not reload the file.
				XmlConfig inc = loadIncludeNode(tmp);
				XmlConfig result;
				if ((result = inc.findSubNode(name)) != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when nothing matches; load failures are wrapped with the searched name added to
	 * the message.
	 */
	public final ConfigNode getSubNode(String name) throws DetailedWebMapException {
		try {
			return findSubNode(name);
		}
		catch (Exception x) {
			throw new DetailedWebMapException(this, x.getMessage() + " (" + name + ")");
		}
	}

	/*
	 * Traverses the tree looking for elements with the correct name.
	 */
	private void collectNamedNodes(ObjectList matches, String name)
	throws IOException, ConfigException {
		// Defines are skipped and includes are searched recursively, so nodes found inside an
		// include have that include's config as their parent.
		Vector elements = element.getChildren();

		for (int i = 0; i < elements.size(); i++) {
			ErrorRecord tmp = (ErrorRecord)elements.elementAt(i);
			
			/* Handle includes */
			if (!isDefine(tmp)) {
				if (isInclude(tmp)) {
					XmlConfig inc = loadIncludeNode(tmp);
					inc.collectNamedNodes(matches, name);
				}
				else {
					if (tmp.name.equals(name)) {
						// Matches are added in document order, with each include's matches placed
						// at the include's position.
						matches.push(new XmlConfig(tmp, this, element.source));
					}
				}
			}
		}
	}

	/**
	 * Returns an empty array when there are no matches.
	 */
	public final ConfigNode[] getSubNodes(String name) throws DetailedWebMapException {
		ObjectList hits = new ObjectList();
		try {
			collectNamedNodes(hits, name);
		}
		catch (Exception x) {
			throw new DetailedWebMapException(this, x.getMessage() + " (" + name + ")");
		}
		return toNodeArray(hits);
	}

	/*
	 * Adds all elements directly under this element to the list specified. Expanding includes.
	 */
	private void collectAllNodes(ObjectList matches)
	throws IOException, ConfigException {
		// Works like collectNamedNodes but keeps every direct non-define child, with includes
		// expanded in place.
		Vector elements = element.getChildren();

		for (int i = 0; i < elements.size(); i++) {
			ErrorRecord tmp = (ErrorRecord)elements.elementAt(i);
			
			if (!isDefine(tmp)) {
				/* Expand includes */
				if (isInclude(tmp)) {
					XmlConfig inc = loadIncludeNode(tmp);
					inc.collectAllNodes(matches);
				}
				else {
					matches.push(new XmlConfig(tmp, this, element.source));
				}
			}
		}
	}

	public final ConfigNode[] getSubNodes() throws DetailedWebMapException {
		ObjectList list = new ObjectList();
		try {
			collectAllNodes(list);
		}
		catch (Exception x) {
			throw new DetailedWebMapException(this, x.getMessage());
		}
		return toNodeArray(list);
	}

	/**
	 * Copies only the first o.size entries, since the backing array of the list may be longer.
	 */
	private static XmlConfig[] toNodeArray(ObjectList o) {
		XmlConfig[] r = new XmlConfig[o.size];
		for (int i = 0; i < r.length; i++) {
			r[i] = (XmlConfig)o.elements[i];
		}
		return r;
	}

	/**
	 * The name is compared ignoring case and counts only while bit 1 is set.
	 */
	private boolean isInclude(ErrorRecord e) {
		if (((flags & 1) != 0) && e.name.equalsIgnoreCase("include"))
			return true;
		return false;
	}

	/**
	 * Bit 4 switches define handling and '@' resolution together.
	 */
	private boolean isDefine(ErrorRecord e) {
		if (((flags & 4) != 0) && e.name.equalsIgnoreCase("define"))
			return true;
		return false;
	}

	/**
	 * Resolves the file attribute against this element's source and caches the loaded config by
	 * its url. Each include file is therefore loaded at most once per node.
	 */
	private XmlConfig loadIncludeNode(ErrorRecord e)
	throws IOException, ConfigException {
		// Stream-based configs have no base location to resolve the file against.
		if (element.source == null)
			throw new ConfigException("include-elements not allowed when Config is used with an InputStream");
		String file = e.getAttribute("file");
		if (file != null) {
			ResourceUrl url = resolveRef(element.source, file);
			XmlConfig include = null;
			if (includeCache != null)
				include = (XmlConfig)includeCache.get(url);
			if (include != null) {
				// A cached include is reused as it is, with its flags overwritten by this node's
				// current flags.
				include.flags = flags;
				return include;
			}
			else {
				// An included document's root element must be named fragment.
				include = new XmlConfig(url, "fragment", this, 7);
				if (includeCache == null)
					includeCache = new Hashtable();
				includeCache.put(url, include);
				return include;
			}
		}
		else
			throw new ConfigException("Invalid include declaration, file is missing");
	}

	/**
	 * Through type erasure the cast to T does nothing at run time, so a checked exception can
	 * leave getValue without being declared; callers write throw before the call only to satisfy
	 * the compiler.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
