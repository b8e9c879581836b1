package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Thrown by termination conditions if no valid route could be found.
 * Not an irregular runtime state, but meant to be caught.
 */
public final class RouteNotFoundException extends Exception {
	public RouteNotFoundException() {
		super();
	}

	public RouteNotFoundException(@NonNull String message) {
		super(message);
	}

	@NonNull
	@Override
	public final String getMessage() {
		String m = super.getMessage();
		// Every message gets this prefix. Example: "Max Iterations" becomes "No route found: Max
		// Iterations".
		return "No route found" + ((m == null || m.isEmpty()) ? "." : (": " + m));
	}
}
