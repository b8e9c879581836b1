package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The services that the location servlet looks up in: the geometry services and the IP lookup
 * databases of the module, with the access policy that allows them.
 */
public final class LocationService {

	static final Logger logger = LogManager.getLogger("prirotor.server.geoanalyticsmodule.LocationService");

	public final AccessPolicy config;
	public final ServiceRegistry lookup = new ServiceRegistry();

	public LocationService(AccessPolicy config) {
		this.config = config;
	}

	/**
	 * Looks up the IP addresses of the request, one a line, in the default IP lookup database and
	 * writes the table of their locations.
	 */
	public final void processLocationRequest(InputStream input, OutputStream output, DatasetDescriptor descriptor)
			throws ServerException, IOException {
		final LineReader reader = new LineReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		final ArrayList<String> ips = new ArrayList<>();
		String line;
		// Blank lines are skipped and the other lines are trimmed.
		while ((line = reader.readLine()) != null)
			if (isNotBlank(line))
				ips.add(line.trim());
		// Ip is both the only column and the key field.
		final DataSet ipTable = new DataSet("remoteLookup", new String[] { "Ip" },
				new DataSet.FieldType[] { DataSet.FieldType.STRING }, "Ip", ips);
		// Only the first data set of the result is written.
		final DataSet result = new IpLookupOperation(ipTable, "Ip", this.lookup, this.config, descriptor).execute().dataSets.get(0);
		// "UTF8" is Java's alias for UTF-8.
		final PrintStream printStream = new PrintStream(output, false, "UTF8");
		DataSetWriter2.writeDataWithVersion(result, printStream, descriptor.table);
	}

	/**
	 * Reads count lines; fewer when the input ends first.
	 */
	static List<String> readLines(LineReader reader, int count) throws IOException {
		final ArrayList<String> lines = new ArrayList<>(count);
		String line;
		// i < count is tested first, so no line is consumed beyond count. A count of 0 reads
		// nothing.
		for (int i = 0; i < count && (line = reader.readLine()) != null; i++)
			lines.add(line);
		return lines;
	}

	static boolean isNotBlank(String value) {
		// A value of only whitespace counts as blank, as does null.
		return value != null && !value.trim().isEmpty();
	}
}
