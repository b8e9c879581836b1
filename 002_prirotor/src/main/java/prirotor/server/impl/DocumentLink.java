package prirotor.server.impl;

/**
 * A link that a module shows on the entry page: a title, the target URL and an icon, both
 * relative to the module's folder unless absolute.
 */
public class DocumentLink {

	public final String title;

	public final String url;

	public final String icon;

	/**
	 * The values are kept as given. Relative paths are not resolved here.
	 */
	public DocumentLink(final String title, final String url, final String icon) {
		this.title = title;
		this.url = url;
		this.icon = icon;
	}
}
