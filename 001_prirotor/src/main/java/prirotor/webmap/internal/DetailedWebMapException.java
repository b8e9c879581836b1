/*
 * An exception whose message gains the source and line of the XmlConfig element it is raised for;
 * a null XmlConfig keeps the plain message.
 */
package prirotor.webmap.internal;

public final class DetailedWebMapException extends WebMapException {
	private final String detail;
	private final int line;
	public DetailedWebMapException(XmlConfig at, String msg) {
		super(msg);
		if (at == null) {
			detail = null;
			line = -1;
		} else {
			// A null source becomes an empty string, so the suffix then reads " (:line)".
			detail = at.element.source == null ? "" : at.element.source.toString();
			line = at.element.line;
		}
	}
	
	@Override
	public final String getMessage() {
		return detail == null ? super.getMessage() : super.getMessage() + " (" + (detail == null ? "" : detail + ":" + line) + ")";
	}
}
