/*
 * Maps a request's operation name, case-insensitively, to a new operation instance after an access
 * check, and passes per-caller limits to the operations that take them. The access policy decides
 * whether the name may be read for the dataset descriptor and which route and point limits apply.
 * Unknown names, including a missing one, end in a ServerException.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.RoutesOperation;
import com.mivalor.geoanalytics.operations.SimplifyOperation;

public final class OperationFactory {
	
	public OperationFactory(AccessPolicy registry, ServiceRegistry settings) {
		this.registry = registry;
		this.settings = settings;
	}
	
	public AccessPolicy registry;
	private ServiceRegistry settings;
	
	/**
	 * getGroups returns this same static array.
	 */
	private static final String[] groups = { "geometrics", "indexing", "geocoding" };
		
	public final BaseOperation createOperation(OperationRequest request, DatasetDescriptor viewPort) throws ServerException {
		String operationName = request.operationName;
		// The access check runs before a null name is replaced, so canRead receives the name
		// exactly as requested.
		if (!registry.canRead(operationName, viewPort)) throw new OperationException("Operation \"" + operationName + "\" not available.");
		// A null name becomes empty and then reaches the default branch as an unknown operation.
		if (operationName == null) operationName = "";
		// Callers allowed to save get the larger route limit; callers allowed to load have no
		// limit on source points for the geofence operations.
		int maxLines = registry.canSave(viewPort) ? GlobalSettings.getMaxRoutesPlus() : GlobalSettings.getMaxRoutes();
		int maxSourcePointsGeofence = registry.canLoad(viewPort) ? Integer.MAX_VALUE : GlobalSettings.getMaxPoints();
		switch (operationName.toLowerCase()) {
			case "simplify": return new SimplifyOperation(request);
			case "load": return new LoadOperation(request);
			case "closest": return new ClosestOperation(request, settings, viewPort, registry, maxSourcePointsGeofence, maxLines);
			case "closer": return new CloserOperation(request);
			case "within": return new WithinOperation(request, maxSourcePointsGeofence);
			case "cluster": return new ClusterOperation(request);
			case "binning": return new BinningOperation(request);
			case "intersects": return new IntersectsOperation(request, maxSourcePointsGeofence);
			case "intersectsmost": return new IntersectsMostOperation(request);
			case "dissolve": return new DissolveOperation(request);
			case "routes": return new RoutesOperation(request, viewPort, settings, registry, maxLines);
			case "travelareas": return new TravelAreasOperation(request, viewPort, settings, registry, maxLines);
			case "spatialindex": return new SpatialIndexOperation(request);
			case "addresspointlookup": return new AddressPointLookupOperation(request, viewPort, settings);
			case "pointtoaddresslookup": return new PointToAddressLookupOperation(request, viewPort, settings);
			case "iplookup": return new IpLookupOperation(request, settings, registry, viewPort);
			case "namedpointlookup": return new NamedPointLookupOperation(request, settings, viewPort);
			case "namedarealookup": return new NamedAreaLookupOperation(request, settings, viewPort);
			default:
				throw new ServerException("Unknown operation: " + operationName);			
		}
	}
	
	public static String[] getGroups() {
		return groups;		
	}
}
