/*
 * Holds a named value with a usage count that decides whether the value is inlined or emitted as a
 * separate assignment referenced by name.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/** A general attribute class, which can be set or incremented. */
public abstract class Attribute implements Renderable {

	/** Name or alias. */
	protected String name;

	protected String value = "";

	protected int count = 0;

	protected final JsCodeBuilder encoder;

	public Attribute(@NonNull JsCodeBuilder encoder) {
		this.encoder = encoder;
	}

	public String getValue2() {
		if (this.count == 1)
			return encoder.resolveAliases(value);
		return name;
	}

	public void setName(String name) {
	}

	public final void increment() {
		++count;
	}

	@Override
	public String render() {
		// With exactly one use, getValue2 inlines the value, so no separate assignment is emitted.
		if (count == 1)
			return "";
		return name + "=" + encoder.resolveAliases(value) + ";";
	}
}
