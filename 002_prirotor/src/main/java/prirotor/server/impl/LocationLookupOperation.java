/*
 * Resolves a column of place names through the registry's default locator and returns the
 * locator's dataset as the operation result. The constructor captures the filters and reads the
 * names from the given column once. execute sends those names, while buildResult sends an empty
 * list with the same settings.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationLookupOperation extends BaseOperation {

	/** Parameters needed to construct operations of this type. */
	protected static final OperationParameter[] PARAMETERS = new OperationParameter[] {
			new OperationParameter("nameTable", "dataset", "Names table"),
			new OperationParameter("nameField", "string", "Name field"),
			new OperationParameter("type", "string", "Type of data"),
			new OperationParameter("country", "string", "Country code(s)") };

	static {
		// Restricts type to the LocationTypes choices, with ANY as the default; country may be
		// omitted.
		PARAMETERS[2].options = LocationTypes.TYPES;
		PARAMETERS[2].defaultValue = "ANY";
		PARAMETERS[3].optional = true;
		OperationParameter.toOperationJson("LocationLookup", null, PARAMETERS);
	}

	/** Source of location data. */
	private final AbstractLocationOperation locator;
	
	private final String typeFilter;
	private final String country;
	private final String prefix;
	private final String geometryKind;
	private final String nameField;
	private final String dataSetName;

	/** The names to look up. */
	private String[] names;
	
	private final DatasetDescriptor settings;

	public LocationLookupOperation(DataSet dataSet, String nameField,
			String type, String country, String prefix, String geometryKind,
			ServiceRegistry registry, DatasetDescriptor settings)
			throws ServerException {

		this.locator = registry.findGeometry("default");
		// ANY, in any letter case, becomes an empty filter; any other value, including null, is
		// passed on unchanged.
		this.typeFilter = ((type != null) && type.equalsIgnoreCase("ANY")) ? ""
				: type;
		this.country = country;
		this.prefix = prefix;
		this.geometryKind = geometryKind;
		this.nameField = nameField;

		this.dataSetName = dataSet.name;
		this.names = dataSet.getColumnAsStrings(nameField);
		this.settings = settings;
	}

	@Override
	public String getOperationName() {
		return "LocationLookup";
	}

	private OperationResult lookupNames(List<String> names)
			throws ServerException {
		// The boolean is true for every geometry kind except point, compared case-insensitively.
		// The cache key comes from settings, so geometryKind and settings must be non-null here.
		DataSet results = this.locator.execute(this.typeFilter, this.country,
				this.prefix, "LookupResult",
				!this.geometryKind.equalsIgnoreCase("point"), this.nameField,
				this.dataSetName, names, settings.cacheKey);

		// Build result.
		return new OperationResult(results);
	}

	@Override
	public final OperationResult execute() throws ServerException {
		return lookupNames(Arrays.asList(this.names));
	}

	@Override
	public final OperationResult buildResult() throws ServerException {
		return lookupNames(new ArrayList<String>());
	}

}
