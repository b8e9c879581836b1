package prirotor.crs;

import com.mivalor.debug.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

/**
 * This class allows creation of transformations between coordinate systems (CRSs) and queries about installed CRSs.
 * <p>	The CrsManager can query information about any known CRS and install custom CRSs from configuration.
 */
public abstract class CrsManager {

	private static final Logger log = Logger.get("prirotor.crs.CrsManager");

	/**
	 * Created lazily on first use and shared by all callers; access goes through the synchronized
	 * getInstance.
	 */
	private static CrsManager instance = null;

	/**
	 * Get a CrsManager instance. This class is a singleton.
	 *
	 * @return a CrsManager instance
	 */
	public static synchronized CrsManager getInstance() throws RaveException {
		if (instance == null) {
			log.debug("Creating CrsManager instance.");
			try {
				// Loaded by name so this class needs no compile-time link to the implementation;
				// only a missing class is reported to the caller.
				Class clazz_Instance = Class.forName("prirotor.crs.impl.CrsManagerImpl");
				instance = (CrsManager) clazz_Instance.newInstance();
			} catch (InstantiationException e) {
				// Instantiation failures are only logged, so getInstance returns null and a later
				// call tries again.
				log.error("Could not instantiate CrsManager", e);
			} catch (IllegalAccessException e) {
				log.error("Could not instantiate CrsManager", e);
			} catch (ClassNotFoundException e) {
				log.error("PriroTor CRS support is not installed. An additional jar is needed in the class path.");
				throw new RaveException("PriroTor CRS support is not installed. An additional jar is needed in the class path.");
			}
		}
		return instance;
	}


	/**
	 * Installs a custom CRS described by the given configuration node.
	 *
	 * @param conf configuration of the custom CRS
	 */
	public abstract void installCustomCrs(ConfigNode conf) throws RaveException;

	/**
	 * Get a CrsTransformer that converts points between two CRSs. The old transformer is reused
	 * if it already converts between the same CRSs.
	 *
	 * @param oldTransformer a previously used transformer, may be reused
	 * @param fromCrs spatial reference system of the input points
	 * @param toCrs   spatial reference system of the output points
	 * @return a CrsTransformer that converts points between fromCrs and toCrs.
	 * @throws RaveException if the requested transformation is not available.
	 */

	public abstract CrsTransformer getTransformer(CoordinateTransformer oldTransformer, String fromCrs, String toCrs) throws RaveException;

	/**
	 * Determine if the requested CSR is available
	 *
	 * @param crsId Id of the system to be tested
	 * @return true if the CRS is available
	 */
	public abstract boolean isSupported(String crsId);

	/**
	 * Get the length unit name of the requested CSR
	 *
	 * @param crsId Id of the system
	 * @return the length unit, possible values {"meter", "degree", "foot"}
	 */
	public abstract String getLengthUnit(String crsId);

	/**
	 * Some CRSs define that the first axis should point north. This method returns true if the first axis of the given CRS
	 * points north.
	 *
	 * @param crsId Id of the system
	 * @return true if the axes order is reversed
	 */
	public abstract boolean isAxesOrderReversed(String crsId);
}
