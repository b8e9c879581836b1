/*
 * Collects key-to-literal pairs, converting each value through the shared JsCodeBuilder when it is
 * stored. toJson writes them as a JavaScript array literal when the keys are exactly "0" to n-1,
 * and otherwise as an object literal with unquoted keys. Putting a key a second time replaces the
 * earlier value.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A simple builder of JavaScript object and array literals.
 *
 */
public final class JsonBuilder {

	private final HashMap<String, String> values = new HashMap<String, String>();

	private final JsCodeBuilder encoder;

	public JsonBuilder(@NonNull JsCodeBuilder encoder) {
		this.encoder = encoder;
	}

	public final void putEncodedString(@NonNull String key, String value) {
		this.values.put(key, encoder.registerName(value));
	}

	public final void putString(@NonNull String key, String value) {
		this.values.put(key, value);
	}

	public final void putQuotedString(@NonNull String key, String value) {
		this.values.put(key, encoder.quoteString(value));
	}

	public final void putBoolean(@NonNull String key, boolean value) {
		this.values.put(key, encoder.booleanLiteral(value));
	}

	public final void putNumber(@NonNull String key, double value) {
		this.values.put(key, encoder.numberLiteral(value));
	}

	/** A quick way to assign values, with some crude type inference. */
	public final void putAutoTyped(@NonNull String key, String value) {
		// Checked in order: the exact words true or false become a boolean; text wrapped in single
		// quotes loses the quotes and is re-quoted; anything Double.parseDouble accepts becomes a
		// number; anything else is registered as a name. For example, 'abc' stores
		// quoteString("abc").
		if (value.matches("true|false"))
			this.putBoolean(key, Boolean.parseBoolean(value));
		else if (value.matches("^'.*'$"))
			this.putQuotedString(key, value.substring(1, value.length() - 1));
		else
			try {
				this.putNumber(key, Double.parseDouble(value));
			} catch (NumberFormatException nfe) {
				this.putEncodedString(key, value);
			}
	}

	@NonNull
	public final String toJson() {
		// Attempt to create an array literal.
		String arrayLiteral = null;
		if (values.containsKey("0")) {
			StringBuilder sb = new StringBuilder("[");
			boolean complete = true;
			// The loop runs size() times, so keys "0","1","2" give three elements. A gap such as
			// keys "0","2" stops it and falls back to an object literal.
			for (int i = 0; i < values.size(); i++) {
				String element = values.get(String.valueOf(i));
				if (element == null) {
					complete = false;
					break;
				}
				sb.append(element).append(",");
			}
			if (complete) {
				sb = removeTrailingComma(sb);
				arrayLiteral = sb.append("]").toString();
			}
		}

		if (arrayLiteral != null)
			return arrayLiteral;

		StringBuilder sb = new StringBuilder("{");
		// Entries come out in HashMap order, not insertion order.
		for (Map.Entry<String, String> e : this.values.entrySet()) {
			sb.append(e.getKey()).append(":").append(e.getValue()).append(",");
		}
		sb = removeTrailingComma(sb);
		return sb.append("}").toString();
	}

	private static StringBuilder removeTrailingComma(StringBuilder sb) {
		// On an empty map the last char is the opening bracket, so nothing is removed and the
		// result is {}.
		int len = sb.length() - 1;
		if (',' == sb.charAt(len))
			sb.deleteCharAt(len);
		return sb;
	}
}
