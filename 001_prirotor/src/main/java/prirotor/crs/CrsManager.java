package prirotor.crs;

import com.mivalor.debug.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

/**
 * Manager for handling the CRS to expose definedness of CRSs.
 *
 */
public abstract class CrsManager {

	/**
	 * Shared by all subclasses through the static getInstance.
	 */
	private static final Logger LOG = Logger.get("prirotor.crs.CrsManager");

	private static CrsManager instance = null;

	/**
	 * A CrsManager should never be instantiated by the user.
	 *
	 */
	protected CrsManager() {
	}

	/**
	 * Use to get the CrsManager instance. Only one CrsManager instance is
	 * created, so clients share the single returned instance.
	 *
	 * @return the used CrsManager
	 * @throws RaveException if no implementation class for CrsManager could be found
	 */
	public static synchronized CrsManager getInstance() throws RaveException {
		// Created once under the class lock; later calls return the same object.
		if (instance == null) {
			LOG.debug("Creating CrsManager instance.");
			try {
				// The implementation is loaded by name so this package compiles without it.
				Object newInstance = Class.forName("prirotor.crs.impl.CrsManagerImpl").newInstance();
				instance = (CrsManager) newInstance;
			} catch (InstantiationException e) {
				// Instantiation and access failures are only logged, so null is returned and the
				// next call tries again.
				LOG.error("Could not instantiate CrsManager", e);
			} catch (IllegalAccessException e) {
				LOG.error("Could not instantiate CrsManager", e);
			} catch (ClassNotFoundException e) {
				// A missing implementation class is the one failure reported to the caller as an
				// exception.
				LOG.error("PriroTor CRS support is not installed. An additional jar is needed in the class path.");
				throw new RaveException(
						"PriroTor CRS support is not installed. An additional jar is needed in the class path.");
			}
		}
		return instance;
	}

	/**
	 * Installs the custom CRSs defined in the configuration node to the CrsManager.
	 *
	 * @param customCrsList the list of custom CRSs given in configuration file.
	 * @category semi-config
	 */
	public abstract void installCustomCrs(ConfigNode customCrsList);

	/**
	 * Construct a CrsTransformer between source and target.
	 *
	 * @param worldTransformer the CoordinateTransformer that is responsible for
	 * world transform
	 * @param strCrsSource the SRS code for the source coordinate system
	 * @param strCrsTarget the SRS code for the target coordinate system
	 * @return the created transformer
	 */
	public abstract CrsTransformer getTransformer(
			CoordinateTransformer worldTransformer,
			String strCrsSource,
			String strCrsTarget);

	/**
	 * Check if the CRS asked for can be used with PriroTor
	 *
	 * @param crs the CRS to find out about
	 * @return true when the CRS is something that PriroTor is able to work with
	 * @category semi-config
	 */
	public abstract boolean isSupported(String crs);

	/**
	 * Find out what the measure unit of this CRS is.
	 *
	 * @param crs the CRS the unit is searched for
	 * @return the length unit of the CRS
	 * @category semi-config
	 */
	public abstract String getLengthUnit(String crs);

	/**
	 * Find out if the coordinate order in this CRS is normal or the other way.
	 *
	 * @param crs the CRS for which we want to know the axis direction
	 * @return true, when the order of coordinates is to be reverted
	 * @category semi-config
	 */
	public abstract boolean isAxesOrderReversed(String crs);

}
