package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Request to WMS service. */
public final class WmsRequest {

	/** Name of the producer. */
	final @NonNull String name;

	/** Request type. */
	private final @NonNull String request;

	/** Requested version. */
	final @NonNull String version;

	/** Maximal allowed width or height of requested images. */
	final int limit;

	/** Creates WMS request. */
	WmsRequest(@NonNull String name, @NonNull String request, @NonNull String version, int limit) {

		this.name = name;
		this.request = request;
		this.version = version;
		this.limit = limit;
	}

	/** Returns true if the request match parameter. */
	public final boolean isRequest(@Nullable String requestType) {
		// The match is exact and case-sensitive; a null argument always gives false.
		return request.equals(requestType);
	}
}
