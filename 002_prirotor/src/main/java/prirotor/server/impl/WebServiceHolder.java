/*
 * Binds a path pattern to a handler and its router registration, and tests request paths against
 * that pattern.
 */
package prirotor.server.impl;

public final class WebServiceHolder {
	private String path;
	public final RequestHandler service;
	public final HandlerRouter.Registration mapping;
	private final String prefix;
	private final String suffix;

	public WebServiceHolder(String path, RequestHandler handler, HandlerRouter.Registration mapping) {
		final int wc = path.indexOf('*');

		this.path = path;
		if (wc != -1) {
			this.prefix = path.substring(0, wc);
			this.suffix = path.substring(wc + 1);
		} else {
			this.prefix = path;
			this.suffix = null;
		}
		this.service = handler;
		this.mapping = mapping;
	}

	public final boolean matches(String requestPath) {
		if (this.suffix != null) {
			if (!requestPath.startsWith(this.prefix) || !requestPath.endsWith(this.suffix)) return false;
			return true;
		} else {
			return requestPath.equals(prefix);
		}
	}

	public final String stripPrefix(String requestPath) {
		// Expects a path that matched, so it starts with the prefix; "/api/x" with prefix "/api/"
		// gives "x".
		return requestPath.substring(this.prefix.length());
	}

	@Override
	public final String toString() {
		return "WebServiceHolder(path: " + path + " service: " + service.toString() + ")";
	}
}
