/*
 * Downloads a zip archive from a URL and builds a dataset from it, reading entries in archive
 * order. A .shp entry supplies geometries, a .dbf entry supplies attribute values, and a .prj
 * entry supplies the projection text. The shape and dBase readers write into one shared
 * DataSetBuilder. Each entry is capped at maxSize, both by its declared size and by a counting
 * stream.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * Handles a Shape dataset. Requires the zip archive to include a .shp file and
 * reads a .dbf file if one is included. If a .prj file is included and the data
 * source reads projection files, its text is stored as the projection.
 */
public final class ZippedShapeDataSource extends AbstractDataSource {
	private final String url;
	private final String geometryFieldName;
	private final DataSetBuilder datasetBuilder;
	private final String encoding;
	private final String datasetName;
	private final String keyField;
	/**
	 * Byte limit applied to each zip entry separately, not to the whole archive.
	 */
	private final long maxSize;

	/**
	 * Configures this data source
	 * 
	 * @param config  the data source configuration
	 * @param maxSize the maximum data source size allowed
	 * @param context the context [[DataSourceContext]]
	 * @throws ServerException
	 */
	public ZippedShapeDataSource(Map<String, String> config, long maxSize, DataSourceContext context) throws ServerException {
		super(config, context);
		keyField = config.get("keyField");
		this.datasetBuilder = new DataSetBuilder(keyField, context);
		this.url = requireParam("url", config, "Shape dataset");
		this.datasetName = config.get("_datasetName");
		this.geometryFieldName = "Geometry";
		// Used to decode both the zip entry names and the dBase string fields and projection text.
		this.encoding = optionalParam("encoding", config, "UTF-8");
		this.maxSize = maxSize;
	}

	@Override
	public final DataSet load() throws ServerException {
		boolean hasShaped = false;
		boolean hasDbfFile = false;
		try {
			// The connection is opened with the source context, and the stream is bounded by
			// UrlConnections.openLimitedStream.
			URLConnection connection = UrlConnections.openConnection2(this.url, context);
			try (InputStream is = UrlConnections.openLimitedStream(connection)) {
				Charset charset = Charset.forName(encoding);
				// Entry names are decoded with the configured charset; a name that cannot be
				// decoded surfaces as an IllegalArgumentException, handled below.
				ZipInputStream zis = new ZipInputStream(is, charset);

				ZipEntry entry;
				for (entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
					String name = entry.getName().toLowerCase();
					// ZipEntry.getSize() is -1 when the size is not known in advance, so this
					// check only catches declared sizes; the limited stream covers the rest.
					if(entry.getSize()>maxSize)
					{
						throw new DataSetException("Zipped entry is too big.");
					}
					// A new wrapper per entry restarts the byte count for each entry.
					LimitedInputStream lzis = new LimitedInputStream(zis,maxSize);
					// Names are lowercased, so ".SHP" matches too; a second file of the same kind
					// stops the load.
					if (name.endsWith(".shp")) {
						if (hasShaped) {
							String errMsg = "The zip archive contains two .shp files. Only expecting one.";
							throw new DataSetException(errMsg);
						}

						hasShaped = true;
						readShapes(lzis);
					}

					if (name.endsWith(".dbf")) {
						if (hasDbfFile) {
							String errMsg_1 = "The zip archive contains two .dbf files. Only expecting one.";
							throw new DataSetException(errMsg_1);
						}

						hasDbfFile = true;
						this.readDbf(lzis);
					}

					// A .prj entry is read only if the base class asks for the CRS; a second .prj
					// replaces the first.
					if (shouldReadCrs() && name.endsWith(".prj")) {
						this.crs = IOUtils.toString(lzis, this.encoding);
					}

					// Skips whatever the readers did not consume, so the next entry starts at its
					// own header.
					zis.closeEntry();
				}
			}
			// A .dbf without a .shp is not enough to build the dataset.
			if (!hasShaped) {
				String errMsg_2 = "The zip archive did not contain any .shp file.";
				throw new DataSetException(errMsg_2);
			} else {
				DataSet dataSet = datasetBuilder.build(this.datasetName);
				dataSet.attributes = this.settings;
				return dataSet;
			}
			
		} catch (LimitedInputStream.StreamLimitException e) {
			throw new DataSetException("Zipped entry is too big.");
		} catch (IOException e) {
			throw new DataSetException("Failed to load " + this.url + ". " + e.getMessage());
		} catch (IllegalArgumentException e) {
			// An unknown or illegal encoding name from Charset.forName is also an
			// IllegalArgumentException, but its message is the charset name, so it ends up in the
			// ServerException branch.
			if (e.getMessage().startsWith("MALFORMED")) {
				throw new DataSetException("The file does not seem to be encoded with " + this.encoding + ".");
			} else {
				throw new ServerException(e);
			}
		}

	}

	/**
	 * Reads geometries until the reader returns null and stores each under the single field
	 * "Geometry"; types other than Point, MultiLineString and MultiPolygon are passed over without
	 * being stored.
	 */
	private void readShapes(InputStream in) throws ServerException {
		
		try {
			ShapefileReader reader = new ShapefileReader(in);
			Geometry geometry = null;

			while (true) {
				geometry = reader.readGeometry();
				if (geometry == null) {
					return;
				}

				if (geometry instanceof Point) {
					this.datasetBuilder.addPoint(this.geometryFieldName, (Point) geometry);
				} else if (geometry instanceof MultiLineString) {
					this.datasetBuilder.addLine(this.geometryFieldName, (MultiLineString) geometry);
				} else if (geometry instanceof MultiPolygon) {
					this.datasetBuilder.addPolygon(this.geometryFieldName, (MultiPolygon) geometry);
				}
			}
		} catch (ShapeParseException | IOException e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * Reads dBase records and adds each field's value to the builder under the field's name,
	 * decoded according to the field's type byte.
	 */
	private void readDbf(InputStream in) throws ServerException {
		
		try {
			DataInputStream dis = new DataInputStream(in);
			RecordReader rr = new RecordReader(dis);
			List<DbfField> fields = rr.header.records;

			// Runs once per record, up to the count given by header.headerSize; each record starts
			// with a marker byte.
			for(int r = 0; r < rr.header.headerSize; ++r) {
				byte recordBegins = rr.readRecordType();
				// 0x1A marks the end of the dBase file
				if (recordBegins == 26) {
					throw new DataSetException("Unexpected end of dbf file. On row " + r + " of " + rr.header.headerSize + ".");
				}

				for (DbfField f : fields) {
					String fieldName = f.name;
					String charset = this.encoding;
					byte[] bytes = new byte[f.length];
					// Exactly f.length bytes are consumed for every field, whatever its type,
					// which keeps the stream aligned on the next field; a short read raises
					// EOFException and is reported as a corrupt file.
					dis.readFully(bytes);
					Object value = null;
					switch (f.type) {
					case 67:
						value = (new String(bytes, charset)).trim();
						break;
					case 68:
						value = DbfField.parseDate(bytes);
						break;
					case 70:
						value = DbfField.parseFloat(bytes);
						break;
					case 76:
						value = DbfField.parseLogical(bytes);
						break;
					case 78:
						// Integer fields are chosen by width: length 4 such as "1234" is narrowed
						// to a short and boxed as Integer, lengths 5 to 9 give Integer, and 10 or
						// more give Long.
						if (f.decimalCount == 0) {
							if (f.length < 5) {
								value = Integer.valueOf(DbfField.parseSmallNumber(bytes).shortValue());
							} else if (f.length < 10) {
								value = DbfField.parseIntNumber(bytes);
							} else {
								value = DbfField.parseLongNumber(bytes);
							}
						} else {
							value = DbfField.parseDecimalNumber(bytes);
						}
					}

					// A null comes from an unmatched type byte or from a parser returning null. It
					// is stored as null using the field's type already known to the builder, or
					// STRING for a new field.
					if (value == null) {
						
						FieldType ft = this.datasetBuilder.getFieldType(fieldName);
						if (ft == null) {
							ft = FieldType.STRING;
						}

						this.datasetBuilder.addNull(fieldName, ft);
					} else if (value instanceof Integer) {
						this.datasetBuilder.addInteger(fieldName, (Integer) value);
					} else if (value instanceof Float) {
						this.datasetBuilder.addFloat(fieldName, (Float) value);
					} else if (value instanceof Double) {
						this.datasetBuilder.addNumber(fieldName, (Double) value);
					} else if (value instanceof Long) {
						this.datasetBuilder.addLong(fieldName,(Long) value);
					} else {
						// Strings, dates, booleans and any other value types are stored as their
						// toString text.
						this.datasetBuilder.addString(fieldName, value.toString());
					}
				}

			}
		} catch (UnsupportedEncodingException e) {
			// Thrown by the String constructor when the configured encoding name is not supported.
			throw new DataSetException("The character encoding '" + this.encoding + "' is not supported.");
		} catch (IOException e) {
			throw new DataSetException("Corrupt dBase file, can not read indata.", e);
		}
	}
}
