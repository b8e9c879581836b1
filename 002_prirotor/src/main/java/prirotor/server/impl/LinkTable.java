/*
 * Stores link attributes as parallel arrays indexed by link number. They are filled either from a
 * tab-separated text file by load, or field by field by Graph's binary loader through the
 * package-private constructor.
 */
package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public final class LinkTable {
	@NonNull int[] fromNodes;
	@NonNull int[] toNodes;
	public @NonNull int[] lengths;
	public @NonNull byte[] speeds;
	@NonNull byte[] flags;
	public @NonNull byte[] funcClasses;

	LinkTable() {
	}
	
	static public @NonNull LinkTable load(final @NonNull String filename) throws IOException {
		// The line count sizes every array up front, one link per line.
		final int length = VarintCodec.countLines(filename);

		final int[] fromNodes = new int[length];
		final int[] toNodes = new int[length];
		final int[] lengths = new int[length];
		final byte[] speeds = new byte[length];
		final byte[] flags = new byte[length];
		final byte[] funcClasses = new byte[length];

		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
		    int i = 0;
		    String line;
		    while ((line = br.readLine()) != null) {
		    	// Each line needs six tab-separated columns: from node, to node, length, speed,
		    	// flags and funcClasses. The last three must fit a signed byte, or parseByte
		    	// throws.
		    	String[] tok = line.split("\t");
				fromNodes[i] = Integer.parseInt(tok[0]);
				toNodes[i] = Integer.parseInt(tok[1]);
				lengths[i] = Integer.parseInt(tok[2]);
				speeds[i] = Byte.parseByte(tok[3]);
				flags[i] = Byte.parseByte(tok[4]);
				funcClasses[i] = Byte.parseByte(tok[5]);
		    	i++;
		    }
		}
		
		final LinkTable table = new LinkTable();
		table.fromNodes = fromNodes;
		table.toNodes = toNodes;
		table.lengths = lengths;
		table.speeds = speeds;
		table.flags = flags;
		table.funcClasses = funcClasses;
		
		return table;
	}
}
