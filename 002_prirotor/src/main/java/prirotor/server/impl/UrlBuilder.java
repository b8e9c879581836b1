package prirotor.server.impl;

/**
 * Utility class for building URLs. Usage is as follows:
 * <div><pre>UrlBuilder url = new UrlBuilder("http://maps.example").addParam("width", 800).addParam("height", 600);</pre></div>
 */
public final class UrlBuilder{

	private final StringBuffer buffer;

	
	// Disable default constructor.
	private UrlBuilder() {
		buffer = new StringBuffer();
	}

	
	/**
	 * Creates a URL builder starting from the given base URL. A '?' is
	 * appended if the base contains none.
	 * @param base non-null base URL.
	 */
	public UrlBuilder(String base) {
		ServerUtils.requireNonNull(base, "base");
		
		// The '?' is added up front, so addParam normally finds the divider already present.
		if (base.indexOf("?") == -1){
			base += "?";
		}
		this.buffer = new StringBuffer(base);
	}

	
	/**
	 * Adds a parameter to the query string. Values are URL encoded;
	 * names are appended as given.
	 * @param name non-null parameter name
	 * @param value Value of parameter or null. A null value is written as "null".
	 * @return this.
	 */
	public final UrlBuilder addParam(String name, Object value) {

		ServerUtils.requireNonNull(name, "name");		
		try {
			String os = buffer.toString();
			// No divider is used right after '?' or '&', "&" inside an existing query, and "?"
			// otherwise.
			String divider = os.endsWith("?") ? "" : os.endsWith("&") ? "" : os.indexOf('?') != -1 ? "&" : "?";
			// value + "" turns null into the text "null".
			String v = value != null ? ServerUtils.urlEncode(value.toString()) : value + "";
			buffer.append(divider+name+"="+v);
		}
		catch (Exception e){
			// Only the message is kept; the original exception and its type are dropped.
			throw new RuntimeException(e.getMessage());
		}
		return this;
	}
	

	/**
	 * @return the URL composed of the base URL, plus all parameters
	 * added so far. If there are no parameters, only the base URL is
	 * returned.  Ties up a dangling '?' from the query string.
	 */
	@Override
	public final String toString() {
		String urlString = buffer.toString();
		if (urlString.endsWith("?"))
			return urlString.substring(0, urlString.length()-1);
		else
			return buffer.toString();
	}
}
