/*
 * Holds two string arrays side by side, as used for an address item's labels.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class StringArrayPair {
	@NonNull
	public final String[] first;
	@NonNull
	public final String[] second;
	
	StringArrayPair(@NonNull String[] first, @NonNull String[] second) {
		this.first = first;
		this.second = second;
	}
}
