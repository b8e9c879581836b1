/*
 * Base for named resources that close once: close sets a flag under the object's monitor and calls
 * onClose outside it, and only the first call does so.
 */
package prirotor.webmap.internal;

public abstract class ClosableResource {
	final String prefix;
	public final String name;

	private boolean closed = false;

	public boolean isAvailable() {
		return true;
	}

	public abstract String getReply();

	public final String qualify(String name) {
		// Underscores in both parts become dashes, so the joining underscore stays unique; for
		// example, prefix a_b and name c give a-b_c.
		return (new StringBuffer()).append(prefix.replace('_', '-')).append('_').append(name.replace('_', '-')).toString();
	}

	ClosableResource(String name, String prefix) {
		this.name = name;
		this.prefix = prefix;
	}

	public final boolean isClosed() {
		synchronized (this) {
			return closed;
		}
	}

	public final void close() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		onClose();
	}

	protected abstract void onClose();
}
