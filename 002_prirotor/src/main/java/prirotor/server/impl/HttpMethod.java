package prirotor.server.impl;

import prirotor.GeoDatabase;

public final class HttpMethod {

	/**
	 * Version label built once when the class loads, from the four parts of the PriroTor API
	 * version.
	 */
	public static final String API_VERSION = "PriroTor_JavaSE_"+GeoDatabase.getApiVersionMajor()+"."+GeoDatabase.getApiVersionMinor()+"."+GeoDatabase.getApiVersionSubminor()+"."+GeoDatabase.getApiVersionBuild();

	public static int identity(int n) {
		return n;
	}
}
