package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.misc.ConfigNode;

/**
 * Mutable handler of the scale between the coordinate system
 * (which can be anything, including arbitrary coordinates like the unit square,
 * and long/lat, or easting/northing) and meters.
 */
public final class LengthUnit {
    /**
     * Degree and meter detection sets the ratio; other codes only log an error.
     */
    private static final Logger logger = Logger.get("prirotor.map.LengthUnit");
    
    public LengthUnit() {
    }
    
    public LengthUnit(ConfigNode src) {
        // An explicit nominalToMeter below overrides the ratio set by the unit code, because it is
        // read afterwards.
        if (src.hasValue("lengthUnitCode")) {
            explicit = true;
            setUnitCode(src.getValue("lengthUnitCode", unitCode));
        }
        
        if (src.hasValue("nominalToMeter")) {
            explicit = true;
            nominalToMeter = src.getValue("nominalToMeter", nominalToMeter);
        }
    }
    
    /**
     * The unit code of the coordinates.
     * There is no guarantee for which units there is supported,
     * but we will detect degrees and meter.
     */
    public String unitCode = "meter";
    
    /**
     * The ratio between the coordinate system unit and a meter.
     * E.g. when coordinates are represented in longitude and latitude,
     * one degree translates to approximately 111 000 meters at the equator
     */
    public double nominalToMeter = 1.0;
    
    /** True if changes to the state of this object has been made */
    public boolean explicit = false;
    
    /**
     * Set a unit code as a string.
     * Will detect "meter" and "degree".
     * Other unit codes are logged as errors and leave the ratio unchanged.
     */
    public final void setUnitCode(String code) {
        // Marked explicit even when the code is not recognised.
        explicit = true;
        
        unitCode = code;
        // 111000 meters per degree is the approximate length at the equator, and it is applied at
        // every latitude.
        if (isDegree()) nominalToMeter = 111000.0;
        else if (isMeter()) nominalToMeter = 1d;
        else logger.error("Can not decode length unit code=" + unitCode);
    }
    
    private boolean isMeter() {
        // Matches the numeric code exactly and the names without regard to case.
        return unitCode.equals("9001") ||
            unitCode.equalsIgnoreCase("meter") ||
            unitCode.equalsIgnoreCase("metre");
    }
    
    private boolean isDegree() {
        return unitCode.equals("9102") ||
            unitCode.equals("9122") ||
            unitCode.equalsIgnoreCase("degree");
    }
}
