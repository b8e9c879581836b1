/*
 * Wraps a parsed XML element tree as a ConfigNode, exposing attributes as typed values and child
 * elements as nested XmlConfig nodes. Each node keeps a parent link, its own variable table and a
 * cache of included files. Construction runs processDirectives, which gathers define elements and
 * merges variables from include elements in document order. Attribute reads resolve values
 * beginning with '@' by walking up the parent chain, and child lookups descend into included
 * fragments as if their children were inline. A ref attribute on a root or child element replaces
 * it with a separately loaded document whose root has the same name.
 */
package prirotor.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.ContentSource;
import prirotor.server.impl.LocatedConfigException;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.Strings;
import prirotor.server.impl.Url;
import prirotor.server.impl.XmlElement;

public final class XmlConfig implements ConfigNode {
	/**
	 * Bit flags combined with |; RESOLVE_ALL is 1|2|4 = 7, which turns on include, ref and
	 * variable handling together.
	 */
	public static final int RESOLVE_INCLUDE=1,RESOLVE_REF=2,RESOLVE_VARIABLE=4,RESOLVE_ALL=RESOLVE_INCLUDE|RESOLVE_REF|RESOLVE_VARIABLE;
	
	private final XmlConfig parent;
	public final XmlElement element;
	/**
	 * Maps variable name to value, filled by define elements, merged include variables and
	 * overrideVariable; created lazily, so null means nothing was declared on this node.
	 */
	private Hashtable variables;
	private int resolveFlags=RESOLVE_ALL;
	/**
	 * Included configs keyed by their resolved Url, so repeated lookups through the same include
	 * element reuse one loaded fragment per node.
	 */
	private Hashtable includedConfigs;
	
	public XmlConfig(String path) throws XmlParseException,IOException
	{
		this(path,null);
	}
	
	/** Load configuration from xml file. Root element may, if specified, define
	    a name, which must match the name of the root element of the loaded document.
	    @param name Name of root element, null implies no name-check.
	 */		
	public XmlConfig(String uriPath,String name) throws XmlParseException,IOException
	{
		this(Url.parseUrl(uriPath,true),name,null,RESOLVE_ALL);
	}
	
	/** Load configuration from InputStream. Root element may, if specified, define 
	    a name, which must match the name of the root element of the loaded document.
	    @param rootName Name of root element, null implies no name-check.
	 */		
	public XmlConfig(InputStream in,String rootName) throws XmlParseException,IOException
	{
		// No document Url is set, so any include element in the stream makes loadInclude throw
		// during processDirectives.
		element=parseStream(in,rootName,null);
		parent=null;
		processDirectives();
	}

	public XmlConfig(InputStream in,String rootName,String includeBase) throws XmlParseException,IOException
	{
		// The include base becomes the document Url, which lets include elements in the stream
		// resolve their file paths relative to it.
		element=parseStream(in,rootName,Url.parsePath(includeBase));
		parent=null;
		processDirectives();
	}
	
	private XmlConfig(Url documentUrl,String rootName,XmlConfig parent,int resolveFlags) throws XmlParseException,IOException
	{
		// Directives are processed with all resolution on, or with the parent's flags when there
		// is a parent; loadInclude always passes the including node as parent.
		this.resolveFlags=RESOLVE_ALL;
		this.element=loadDocument(documentUrl,rootName);
		this.parent=parent;
		if(this.parent!=null) this.resolveFlags=this.parent.resolveFlags;
		processDirectives();
	}
	
	private XmlConfig(XmlElement element,XmlConfig parent,Url documentUrl) throws XmlParseException,IOException
	{
		this.parent=parent;
		if(this.parent!=null) this.resolveFlags=this.parent.resolveFlags;
		// Flags are inherited before ref is read, so a parent with RESOLVE_REF cleared keeps the
		// literal element instead of following ref.
		String ref=(resolveFlags&RESOLVE_REF)==0?null:element.getAttribute("ref");
		if(ref!=null) {
			Url refPath=resolveRelative(documentUrl,ref);
			// The referenced document's root must carry this element's name, otherwise
			// loadDocument throws.
			this.element=loadDocument(refPath,element.name);
		} else {
			this.element=element;
			// Stamps the containing document's Url onto the element so nested includes, refs and
			// absolutePath resolve relative to that file.
			this.element.documentUrl=documentUrl;
		}
		processDirectives();
	}
	
	private static Url resolveRelative(Url relativeToUrl,String path)
	{
		// Without a base Url the path must parse on its own through Url.parsePath.
		if(relativeToUrl==null) return Url.parsePath(path);
		return relativeToUrl.resolve(path);
	}

	/**
	 * Writes into this node's own table, which lookupVariable checks before any parent, so the
	 * override shadows same-named defines here and in ancestors.
	 */
	public final void overrideVariable(String name,String value)
	{
		if(variables==null) variables=new Hashtable();
		variables.put(name,value);
	}

	public final void setResolve(int flags)
	{
		this.resolveFlags=flags;
	}
	
	public final int getResolve()
	{
		return resolveFlags;
	}
	
	private static XmlElement parseStream(InputStream stream,String rootName,Url documentUrl) throws XmlParseException,IOException
	{
		XmlElement document=new XmlElement();
		document.documentUrl=documentUrl;
		document.parse(stream,null);
		return validateRoot(document,rootName);
	}
	
	/**
	 * Checks the root name and, if the root has a ref attribute, discards the parsed stream
	 * content and loads the referenced document instead.
	 */
	private static XmlElement validateRoot(XmlElement document,String rootName) throws XmlParseException,IOException
	{
		if(rootName!=null&&!document.name.equals(rootName)) {
			throw new XmlParseException("Name of root element does not match actual root element in input stream.");			
		}
		String src=document.getAttribute("ref");
		if(src==null) return document;
		Url refUrl=toResourcePath(src);	// Validate path as a resource path:
		return loadDocument(refUrl,rootName);
	}	
	
	private static Url toResourcePath(String path) throws XmlParseException
	{
		try {
			return Url.parsePath(path);
		} catch(Exception e) {
			throw new XmlParseException(
				"ref-elements not allowed when XmlConfig is used with an InputStream if they do not point to an absolute path.");			
		}
	}
	
	private static XmlElement loadDocument(Url url,String rootName) throws XmlParseException,IOException
	{
		ContentSource.Builder builder=ContentSource.builder(url);
		builder.gunzip=true;
		ContentSource source=builder.build();
			
		try {
			XmlElement document=new XmlElement();
			document.documentUrl=source.url;
			document.parse(source.getStream(),source.getContentType());

			// The name check runs on every document in a ref chain, so each hop must have the same
			// root name.
			if(rootName!=null&&!document.name.equals(rootName)) {
				throw new XmlParseException("Name of root element does not match actual root element in "+url);			
			}
			String src=document.getAttribute("ref");
			if(src==null) return document;
			Url refUrl=resolveRelative(url,src);
			// Follows ref chains recursively, each hop resolved against the Url that pointed to
			// it; the finally block closes this hop's stream after the nested load returns.
			return loadDocument(refUrl,rootName);
		} finally {
			source.stream.close();
		}
	}

	private void processDirectives() throws XmlParseException,IOException
	{
		// Runs in document order, so a later define or include replaces an earlier value with the
		// same name.
		Vector children=element.getChildren();
		for(int i=0;i<children.size();++i) {
			XmlElement child=(XmlElement)children.elementAt(i);
			if(isDefineElement(child)) {
				String name,value;
				if((name=child.getAttribute("name"))==null) throw new XmlParseException("Invalid variable declaration, name is missing");
				if((value=child.getAttribute("value"))==null) throw new XmlParseException("Invalid variable declaration, value is missing");
				if(variables==null) variables=new Hashtable();
				variables.put(name,value);
			} else if(isIncludeElement(child)) {
				includeElement(child);
			}
		}
	}

	private void includeElement(XmlElement includeConfig) throws IOException,XmlParseException
	{
		XmlConfig subConfig=loadInclude(includeConfig);
		// The fragment's variables, including those it merged from its own includes, are copied
		// into this node, overwriting same-named entries already here.
		Hashtable included=subConfig.variables;		
		if(variables==null) variables=new Hashtable();
		if(included!=null) {
			for(Enumeration keys=included.keys();keys.hasMoreElements();) {
				Object key=keys.nextElement();
				variables.put(key,included.get(key));
			}
		}
	}
	
	private String resolveValue(String value) throws RuntimeException
	{
		// Only a leading '@' with RESOLVE_VARIABLE set marks a reference; an empty string or any
		// other value is returned unchanged.
		if(value.length()<=0||value.charAt(0)!='@'||(resolveFlags&RESOLVE_VARIABLE)==0) return value;
		return lookupVariable(value.substring(1));
	}
	
	private String lookupVariable(String name) throws RuntimeException
	{
		XmlConfig config=this;
		// A name that itself starts with '@' is returned literally, so an attribute written as
		// "@@x" reads as "@x". Otherwise this node and then each ancestor is searched, and
		// reaching the root without a hit throws RuntimeException.
		while(!name.startsWith("@")) {
			if(config.variables!=null) {
				Object value=config.variables.get(name);
				if(value!=null) return (String)value;
			}
			if(config.parent==null) throw new RuntimeException("Variable "+name+" not found."); 
			config=config.parent;
		}
		return name;
	}
	
	public final String getValue(String name) throws ConfigException2
	{
		String value=element.getAttribute(name);
		if(value==null) {
			String msg="Missing value '"+name+"'";	
			// Location detail is added only when the element came from a Url-backed document.
			if(element.documentUrl!=null) msg+=" in element '"+getName()+"'";
			throw new LocatedConfigException(this,msg);
		}
		return resolveValue(value);
	}
	
	public final String getValue(String name,String defaultValue)
	{
		// A missing attribute yields the default without resolution, but a present one naming an
		// undefined variable still throws RuntimeException.
		if(!hasValue(name)) return defaultValue;
		return resolveValue(element.getAttribute(name));
	}

	public final String[] getValue(String name,String[] defaultValue)
	{
		if(!hasValue(name)) return defaultValue;
		String value=resolveValue(element.getAttribute(name));
		// The resolved value is split at spaces by Strings.splitWords.
		return Strings.splitWords(value,' ');
	}

	public final float getValue(String name,float defaultValue)
	{
		if(!hasValue(name)) return defaultValue;
		String value=resolveValue(element.getAttribute(name));
		try {
			return Float.valueOf(value).floatValue();
		} catch(NumberFormatException e) {
			throw invalidNumberError(name);
		}
	}
	
	public final double getValue(String name,double defaultValue)
	{
		if(!hasValue(name)) return defaultValue;
		String value=resolveValue(element.getAttribute(name));
		try {
			// Parsed through ServerUtils.parseDoubleLocale rather than Double, unlike the float
			// overload.
			return ServerUtils.parseDoubleLocale(value);
		} catch(NumberFormatException e) {
			throw invalidNumberError(name);
		}
	}

	public final int getValue(String name,int defaultValue)
	{
		if(!hasValue(name)) return defaultValue;
		String value=resolveValue(element.getAttribute(name));
		try {
			return Integer.parseInt(value);
		} catch(NumberFormatException e) {
			throw invalidNumberError(name);
		}
	}
	
	public final boolean getValue(String name,boolean defaultValue)
	{
		if(!hasValue(name)) return defaultValue;
		String value=resolveValue(element.getAttribute(name));
		// Only "true" in any letter case gives true; "yes", "1" or anything else give false.
		return value.equalsIgnoreCase("true");
	}
	
	public final boolean hasValue(String name)
	{
		return element.getAttribute(name)!=null;
	}
	
	public final String getContents()
	{
		return element.contents==null?"":element.contents;
	}

	
	private NumberFormatException invalidNumberError(String name)
	{
		String msg = 
			"Invalid value for attribute \""+
			name+"\" in element \""+element.name+
			"\" on line "+element.lineNumber;
		if(element.documentUrl != null) msg+="\nin \""+element.documentUrl+"\"";
		return new NumberFormatException(msg+".");
	}

	private XmlConfig findSubNode(String name) throws XmlParseException,IOException
	{
		Vector children=element.getChildren();
		for(int i=0;i<children.size();++i) {
			XmlElement child=(XmlElement)children.elementAt(i);
			// Returns the first match in document order, checking each direct child and descending
			// into an include at the position where it appears; null when nothing matches.
			if(child.name.equals(name)) return new XmlConfig(child,this,element.documentUrl);
			if(isIncludeElement(child)) {
				XmlConfig included=loadInclude(child);
				XmlConfig subConfig=included.findSubNode(name);
				if(subConfig!=null) return subConfig;
			}
		}
		return null;
	}
	
	public final String getName()
	{
		return element.name;
	}
	
	private void collectNamedChildren(ObjectArray collector,String name) throws IOException,XmlParseException
	{
		Vector children=element.getChildren();
		for(int i=0;i<children.size();++i) {
			XmlElement child=(XmlElement)children.elementAt(i);
			// Define elements are skipped, and each include element is replaced by the matching
			// children of its fragment, keeping document order.
			if(isDefineElement(child)) continue;
			if(isIncludeElement(child)) {
				XmlConfig included=loadInclude(child);
				included.collectNamedChildren(collector,name);
			} else if(child.name.equals(name)) {
				collector.add(new XmlConfig(child,this,element.documentUrl));
			}
		}		
	}

	private void collectAllChildren(ObjectArray collector) throws Exception
	{
		Vector children=element.getChildren();
		for(int i=0;i<children.size();++i) {
			XmlElement child=(XmlElement)children.elementAt(i);
			if(isDefineElement(child)) continue;
			if(isIncludeElement(child)) {
			    XmlConfig included=loadInclude(child);
			    included.collectAllChildren(collector);
			} else {
			    // Every child that is neither define nor include becomes a node, whatever its
			    // name.
			    collector.add(new XmlConfig(child,this,element.documentUrl));
			}
		}		
	}

	private boolean isIncludeElement(XmlElement element)
	{
		return((resolveFlags&RESOLVE_INCLUDE)!=0&&element.name.equalsIgnoreCase("include"));
	}

	private boolean isDefineElement(XmlElement element)
	{
		return((resolveFlags&RESOLVE_VARIABLE)!=0&&element.name.equalsIgnoreCase("define"));
	}
	
	private XmlConfig loadInclude(XmlElement includeElement) throws IOException,XmlParseException
	{
		// An include needs a base Url to resolve its file path against.
		if(element.documentUrl==null) throw new XmlParseException("include-elements not allowed when Config is used with an InputStream");
		String path=includeElement.getAttribute("file");
		if(path==null) throw new XmlParseException("Invalid include declaration, file is missing");
		
		Url url=resolveRelative(element.documentUrl,path);
		XmlConfig included=getCachedInclude(url);
		if(included!=null) {
			// Cached fragments take this node's current flags, since setResolve may have changed
			// them after the fragment was first loaded.
			included.setResolve(resolveFlags);
			return included;
		}
		// Every included file must have a root element named fragment, and gets this node as
		// parent so its variable lookups fall back here.
		included=new XmlConfig(url,"fragment",this,RESOLVE_ALL);
		cacheInclude(url,included);
		return included;
	}
	
	private void cacheInclude(Url url,XmlConfig config)
	{
		if(includedConfigs==null) includedConfigs=new Hashtable();
		includedConfigs.put(url,config);
	}
	
	private XmlConfig getCachedInclude(Url url)
	{
		if(includedConfigs==null) return null;
		return (XmlConfig)includedConfigs.get(url);
	}
	
	public final String getDocumentName()
	{
		return element.documentUrl==null?"":element.documentUrl.toString();
	}

	public final String absolutePath(String fileName)
	{
		// Relative names resolve against the document's Url; with no Url, the name must parse as a
		// path on its own.
		Url u=(element.documentUrl==null?
			Url.parsePath(fileName):
			element.documentUrl.resolve(fileName));
			
		return u.toString();
	}

	public final Enumeration getNames()
	{
		return element.attributes.keys();
	}
	
	public final ConfigNode getSubNode(String name) throws ConfigException2
	{
		try {
			return findSubNode(name);
		} catch(Exception e) {
			// Load and parse failures are rewrapped with this node's location and the requested
			// name appended to the message.
			throw new LocatedConfigException(this,e.getMessage()+" ("+name+")");
		}
	}
	
	public final ConfigNode[] getSubNodes(String name) throws ConfigException2
	{
		ObjectArray array=new ObjectArray();
		try {
			collectNamedChildren(array,name);
		} catch(Exception e) {
			throw new LocatedConfigException(this,e.getMessage()+" ("+name+")");
		}
		return toConfigArray(array);
	}
	
	public final ConfigNode[] getSubNodes() throws ConfigException2
	{		
		ObjectArray array=new ObjectArray();
		try {
			collectAllChildren(array);
		} catch(Exception e) {
            throw new LocatedConfigException(this,e.getMessage());
        }
		return toConfigArray(array);
	}	

	/**
	 * Copies collected nodes into an array in collection order; the array is empty when nothing
	 * matched.
	 */
	private static XmlConfig[] toConfigArray(ObjectArray array)
	{
		XmlConfig[] instances=new XmlConfig[array.size()];
		for(int i=0;i<instances.length;++i) {
			instances[i]=(XmlConfig)array.get(i);
		}
		return instances;
	}

	public final String getAbsolutePathValue(String key) throws ConfigException2
	{
		String path=getValue(key);
		if(path==null) return null;
		return absolutePath(path);
	}

    public final int getLineNumber()
    {
        return element.lineNumber;
    }	
}
