/*
 * Finds which features of an enclosed dataset lie inside the polygons of an enclosing dataset and
 * returns the pairs as a relation table linked back to both inputs. The constructor checks that
 * exactly two datasets are given and that the enclosing one holds polygon geometries. execute
 * prepares every enclosing polygon part, uses the enclosing dataset's spatial index to pick
 * candidates and tests each one with covers, capping the pair count at emptyResult. Both
 * buildResult variants shape the table, the no-argument one with zero rows.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

public final class WithinOperation extends BaseOperation {

	private final int emptyResult;
	private final DataSet enclosedDataset, enclosingDataset;

	public WithinOperation(final OperationRequest request, final int emptyResult)
			throws ServerException {
		super();
		if (request.getDataSets().size() != 2)
			throw new InvalidRequestException(
					"The Within operation expect two dataset, got "
							+ request.getDataSets().size() + ".");
		this.enclosedDataset = this.requireDataSet("enclosed", request);
		this.enclosingDataset = this.resolveDataSet("enclosing", request, 1,
				false);
		if (this.enclosingDataset.columnTypes[this.enclosingDataset
				.requireGeometryColumn()] != DataSet.FieldType.POLYGON)
			throw new ServerException(
					"The second dataset in Within operation must have polygon geometries.");
		this.emptyResult = emptyResult;
	}
	
	@Override
	public final String getOperationName() {
		return "Within";
	}

	@Override
	public final OperationResult execute() throws ServerException {
		final List<Object> enclosedKeys = new ArrayList<>(), enclosingKeys = new ArrayList<>();
		if (this.enclosedDataset != null && this.enclosingDataset != null) {			
			final String[] enclosedIds = this.enclosedDataset.getIndexValues();
			final String[] enclosingIds = this.enclosingDataset.getIndexValues();
			final Geometry[] enclosedGeometries = this.enclosedDataset.getGeometries();
			final Geometry[] enclosingGeometries = this.enclosingDataset.getGeometries();
			// Every enclosing geometry is treated as a MultiPolygon, and each of its parts is
			// prepared once, keyed by row index, so the repeated covers tests below reuse the
			// prepared form.
			final Map<Integer, PreparedGeometry[]> preparedEnclosing = new HashMap<Integer, PreparedGeometry[]>();
			for (int i = 0; i < enclosingIds.length; i++) {
				final MultiPolygon polygon = (MultiPolygon) enclosingGeometries[i];
				final int nPolygon = polygon.getNumGeometries();
				final PreparedGeometry[] result = new PreparedGeometry[nPolygon];
				for (int k = 0; k < nPolygon; k++)
					result[k] = PreparedGeometryFactory.prepare(polygon.getGeometryN(k));
				preparedEnclosing.put(i, result);
				
			}
			for (int i = 0; i < enclosedGeometries.length; i++) {
				final Geometry poly = enclosedGeometries[i];
				// The bounding-box index query only narrows the candidates and the covers test
				// decides, so points on a polygon boundary count as inside.
				for (int j : this.enclosingDataset.queryIndex(poly.getEnvelopeInternal())) {
					final PreparedGeometry[] pEnclosing = preparedEnclosing.get(j);
					for (int e=0;e<pEnclosing.length;e++) {
						boolean within;
						try {
							within = pEnclosing[e].covers(poly);
						} catch (TopologyException ex) {
							LOG.trace("Error when trying to calculate within, retrying.");
							within = GeometryUtils.reducePrecision(enclosingGeometries[j].getGeometryN(e)).covers(GeometryUtils.reducePrecision(poly));
						}
						// One covering part is enough: the break moves on to the next candidate
						// row. An enclosed feature therefore yields at most one pair per enclosing
						// row, but it may pair with several rows.
						if (within) {
							// emptyResult caps the pairs: with a value of 1000, the thousandth
							// pair is stored and the next match throws.
							if (enclosedKeys.size() >= this.emptyResult)
								throw new DatasetLimitException(true,
										"for result of Within operation", this.emptyResult);
							enclosedKeys.add(enclosedIds[i]);
							enclosingKeys.add(enclosingIds[j]);
							break;
						}
					}					
				}
			}
		}
		return buildResult(enclosedKeys, enclosingKeys);
	}

	private OperationResult buildResult(final List<Object> enclosed, final List<Object> enclosing)
			throws DataSetException {
		final String relationName = enclosedDataset.name + "_"
				+ this.enclosingDataset.name + "_" + "RelationId";
		String enclosedColName = enclosedDataset.getIndexColumnName();
		String enclosingColName = enclosingDataset.getIndexColumnName();
		// Matching key column names are qualified by dataset name, so two "id" columns become
		// "parcels.id" and "zones.id".
		if (enclosedColName.equals(enclosingColName)) {
			enclosedColName = this.enclosedDataset.name + "." + enclosedColName;
			enclosingColName = this.enclosingDataset.name + "." + enclosingColName;
		}
		final String[] colnames = { relationName, enclosedColName, enclosingColName };
		final DataSet.FieldType[] coltypes = { DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING };
		final String[] relationIds = new String[enclosed.size()];
		// Relation ids are the row positions as text: "0", "1" and so on.
		for (int i = 0; i < enclosed.size(); i++)
			relationIds[i] = ((Integer) i).toString();
		final Object[] data = { relationIds, enclosed, enclosing };
		final DataSet relation = new DataSet(
				this.resultTableName("WithinAssociations"), colnames,
				coltypes, colnames[0], data);
		final OperationResult result = new OperationResult(relation);
		result.addLink(relation, enclosedColName, this.enclosedDataset);
		result.addLink(relation, enclosingColName, this.enclosingDataset);
		return result;
	}

	@Override
	public final OperationResult buildResult() throws ServerException {
		return this.buildResult(new ArrayList<>(), new ArrayList<>());
	}

	private static final Logger LOG = LogManager.getLogger("com.mivalor.geoanalytics.operations.WithinOperation");
}
