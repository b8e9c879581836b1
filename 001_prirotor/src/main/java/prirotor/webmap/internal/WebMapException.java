/*
 * Checked exception that carries only a message string.
 */
package prirotor.webmap.internal;

public class WebMapException extends Exception {
	public WebMapException(String msg) {
		super(msg);
	}
}
