package prirotor.server.impl;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Dumb data table that maps node ids to lists of outgoing link ids.
 */
public final class AdjacencyList {
	/** The node IDs, packed latitude and longitude */
	@NonNull
	final long[] keys;

	/** The array index where the connections of the corresponding key end */
	@NonNull
	final int[] ends;

	/** Connections (= outgoing links of node) */
	@NonNull
	final int[] targets;

	private AdjacencyList(@NonNull long[] keys, @NonNull int[] ends, @NonNull int[] targets) {
		this.keys = keys;
		this.ends = ends;
		this.targets = targets;
	}

	/**
	 * Load from adjacent-nodes file.
	 */
	@NonNull
	public static AdjacencyList load(@NonNull String filePath) throws IOException {
		// One line of input per node, so the key array is sized by a full pre-pass over the file.
		long[] keys = new long[VarintCodec.countLines(filePath)];
		int[] arrayEnds = new int[keys.length];
		TIntArrayList targetList = new TIntArrayList(keys.length);

		// Parse file
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			String line; int n = 0;
			while ((line = reader.readLine()) != null) {
				// Each line is tab-separated: longitude, latitude, then semicolon-separated link
				// ids; a line with fewer fields throws.
				String[] parts = line.split("\t");
				double lng = Double.parseDouble(parts[0]);
				double lat = Double.parseDouble(parts[1]);
				// Longitude comes first in the file, but packLatLng takes latitude first.
				keys[n] = GeoUtil.packLatLng(lat, lng);
				String[] connectionTokens = parts[2].split(";");
				for (String token : connectionTokens) {
					targetList.add(Integer.parseInt(token));
				}
				// ends[n] is exclusive, so node n's links are targets[startOf(n)] up to ends[n].
				arrayEnds[n] = targetList.size();
				n++;
			}
		}

		AdjacencyList al = new AdjacencyList(keys, arrayEnds, targetList.toArray());
		// Releases the builder's backing storage once its contents are copied into the table.
		targetList.clear(0);
		return al;
	}

	public static AdjacencyList read(@NonNull ArrayReader reader) throws IOException {
		long[] keys = new long[reader.input.readInt()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = reader.input.readLong();
		}
		// The node count comes from the delta array length, not from the key count read above.
		byte[] deltas = reader.readByteArray();
		int[] ends = new int[deltas.length];
		int sum = 0;
		for (int i = 0; i < deltas.length; i++) {
			sum += deltas[i]; ends[i] = sum;
		}
		int[] targets = reader.readIntArray();
		return new AdjacencyList(keys, ends, targets);
	}

	public final void write(@NonNull ArrayWriter writer) throws IOException {
		writer.output.writeInt(keys.length);
		for (int i = 0; i < keys.length; i++) {
			writer.output.writeLong(keys[i]);
		}
		// The ends are stored as byte-sized deltas
		byte[] endDeltas = new byte[ends.length];
		int lastEnd = 0;
		for (int i = 0; i < endDeltas.length; i++) {
			// Each delta must fit in a signed byte, so nodes with more than 127 links do not
			// survive the round trip.
			endDeltas[i] = (byte) (ends[i] - lastEnd);
			lastEnd = ends[i];
		}
		writer.writeByteArray(endDeltas);
		writer.writeIntArray(targets);
	}

	/** Return the location in the targets array of node at given index */
	public final int startOf(int nodeIndex) {
		// Node 0 starts at 0 because ends holds only exclusive ends, with no leading zero entry.
		return (nodeIndex == 0 ? 0 : ends[nodeIndex - 1]);
	}
}
