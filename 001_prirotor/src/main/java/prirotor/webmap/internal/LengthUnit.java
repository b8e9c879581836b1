/*
 * Holds how many metres one nominal length unit spans, read from the config keys lengthUnitCode
 * and nominalToMeter; it defaults to meter with factor 1.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.misc.ConfigNode;

public final class LengthUnit {

	private static final Logger logger = Logger.get("prirotor.map.LengthUnit");

	public double nominalToMeter = 1.0;
	public String code = "meter";
	public boolean explicitlySet = false;
	
	public LengthUnit(ConfigNode parentNode) {
		if (parentNode.hasValue("lengthUnitCode")) {
			explicitlySet = true;
			String src = parentNode.getValue("lengthUnitCode", code);
			setCode(src);
		}
		
		// Read after the code, so an explicit nominalToMeter overrides the factor that setCode
		// derived.
		if (parentNode.hasValue("nominalToMeter")) {
			explicitlySet = true;
			nominalToMeter = parentNode.getValue("nominalToMeter", nominalToMeter);
		}
	}
		
	public LengthUnit() {
	}
	
	public final void setCode(String code) {
		this.explicitlySet = true;
		this.code = code;

		// Degree names map to about 111 km, the length of one degree of latitude. An unknown code
		// keeps the previous factor but is still stored and marked as explicit.
		if (this.code.equals("9102") || this.code.equals("9122") || this.code.equalsIgnoreCase("degree")) {
			this.nominalToMeter = 111e3;
		} else if (this.code.equals("9001") || this.code.equalsIgnoreCase("meter") || this.code.equalsIgnoreCase("metre")) {
			this.nominalToMeter = 1;
		} else {
			logger.error("Can not decode length unit code=" + this.code);
		}
	}
}
