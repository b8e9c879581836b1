/*
 * Checked exception for malformed or mismatched XML configuration input.
 */
package prirotor.misc;

public final class XmlParseException extends Exception {
	public XmlParseException(String m)
	{
		super(m);
	}
}
