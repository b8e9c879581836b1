/*
 * Names the two geometry kinds a location can have: area or point.
 */
package com.mivalor.geoanalytics.locationservice;

public enum LocationGeometryType {
	AREA,
	POINT
}
