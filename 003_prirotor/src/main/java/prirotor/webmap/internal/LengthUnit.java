/*
 * Holds a length unit code and its factor from nominal units to meters, with explicit telling
 * whether either value came from configuration or a setter. The defaults are meter with factor 1.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.misc.ConfigNode;

public final class LengthUnit {

    public double nominalToMeter=1;

    public String lengthUnitCode = "meter";
    private static final Logger log = Logger.get("prirotor.map.LengthUnit");

    /**
     * explicit==false means we shouldn't rely on this value because it's not
     * explicitly set.
     */
    public boolean explicit=false;

    public LengthUnit() {
    }
    
    public LengthUnit( ConfigNode md ) {
        if (md.hasValue("lengthUnitCode")) {
            explicit=true;
            // The code is applied before nominalToMeter, so an explicit nominalToMeter value
            // overrides the factor the code implies.
            this.setLengthUnitCode(md.getValue("lengthUnitCode", this.lengthUnitCode));
        }
        if (md.hasValue("nominalToMeter")) {
            explicit=true;
            this.nominalToMeter = md.getValue("nominalToMeter", this.nominalToMeter);
        }
    }

    public final void setLengthUnitCode(String lengthUnitCode) {
        explicit=true;
        this.lengthUnitCode = lengthUnitCode;
        // Degree codes use a fixed 111000 meters per unit, and meter codes reset the factor to 1.
        if (this.lengthUnitCode.equals("9102") || this.lengthUnitCode.equals("9122") // EPSG degree units
            || this.lengthUnitCode.equalsIgnoreCase("degree"))
            this.nominalToMeter = 111.0 * 1000.0;
        else if (this.lengthUnitCode.equals("9001") || this.lengthUnitCode.equalsIgnoreCase("meter") || this.lengthUnitCode.equalsIgnoreCase("metre"))
            this.nominalToMeter = 1.0;
        else {
            // An unrecognised code is still stored and explicit is still set, but it is only
            // logged, and nominalToMeter keeps its previous value.
            final String msg = "Can not decode length unit code=" + lengthUnitCode;
            log.error(msg);
        }
    }

}
