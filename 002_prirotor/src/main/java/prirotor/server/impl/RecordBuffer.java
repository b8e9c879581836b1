/*
 * Declares protected lists for subclasses to fill, one per attribute of a looked-up record such as
 * IP, point, country, city, time zone and accuracy radius; the class holds no logic of its own.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.locationtech.jts.geom.Point;

public abstract class RecordBuffer extends BaseOperation
{
    protected ArrayList<String> ipAddresses;
    protected ArrayList<Point> points;
    protected ArrayList<String> countryCodes;
    protected ArrayList<String> regionCodes;
    protected ArrayList<String> cityNames;
    protected ArrayList<String> postalCodes;
    protected ArrayList<String> timeZones;
    protected ArrayList<String> organizations;
    protected ArrayList<Double> accuracyRadii;

}
