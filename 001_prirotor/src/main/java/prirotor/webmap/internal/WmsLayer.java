/*
 * Raster layer that fetches its picture as one WMS GetMap image covering the current view. The
 * constructor reads the service URL and request parameters from the configuration node and checks
 * the parameter charset up front. update takes the CRS from the map model when the layer has none,
 * needsRepaint builds the GetMap URL for the current tile and pixel size and queues a load only
 * when the single-entry cache accepts the new key, and draw paints the image the cache last
 * loaded.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public final class WmsLayer extends RasterLayer {

	private static final Logger log = Logger.get("prirotor.map.WmsLayer");
	/**
	 * Holds one request key and its image; needsRepaint marks new keys pending in it and draw
	 * reads the loaded image and key back.
	 */
	private final SingleEntryCache imageCache = new SingleEntryCache();
	private final RasterImageLoader imageLoader;

	private String baseUrl;
	/**
	 * Charset used to percent-encode parameter values; an empty string turns encoding off.
	 */
	private String parameterCharacterSet;
	private String version;
	private String layers;
	private String styles;
	private String format;
	private String transparent;
	private String bgColor;
	private String requestUrl;

	public WmsLayer(ConfigNode node, MapResources resources) {
		super(node, resources);
		
		if (name.equals("")) {
			name = "WMSLayer";
		}
		
		this.imageLoader = new RasterImageLoader(imageCache, tileLoader, true);

		baseUrl = node.getValue("url");
		//UTF-8 is the default
		parameterCharacterSet = node.getValue("parameterCharacterSet", "UTF-8");
		
		version = node.getValue("version", "1.1.1");
		layers = node.getValue("layers");
		styles = node.getValue("styles", "");
		format = node.getValue("format", "image/png");
		transparent = node.getValue("transparent", (String) null);
		bgColor = node.getValue("bgColor", (String) null);
		
		// Encodes a sample string once so an unknown charset fails while the layer is being built
		// rather than on each request; the WebMapException is rethrown through sneakyThrow because
		// the constructor declares no checked exception.
		if (!parameterCharacterSet.equals("")) {
			try {
				String testString = "eyy&/%$kk#@\\\"'";
				testString.getBytes(parameterCharacterSet);
			} catch (UnsupportedEncodingException e) {
				throw sneakyThrow(new WebMapException("wmsParameterCharacterSet_ = \"" + parameterCharacterSet + "\" is an unsupported charset."));
			}
		}
	}
	
	@Override
	protected final void update(boolean timeChanged, boolean force, MapContainer owner) throws WebMapException {
		// A layer without its own CRS takes the model's; when both are empty the update fails with
		// WebMapException before the superclass update runs.
		if (crs.length() == 0) {
			String srs = owner.getModel().crs;
			crs = srs;
			if (crs.length() == 0) {
				throw new WebMapException("Crs/srs must be set in Layer or GeoMap.");
			}
		}
		
		super.update(timeChanged, force, owner);
	}

	@Override
	protected final void draw( Graphics g) {
		if (!visibleNow) {
			return;
		}
		// In synchronous mode drawing blocks until pending loads finish; an interrupt is only
		// logged and drawing goes on with what is cached.
		if (synchronous) {
			try {
				imageLoader.waitUntilDone();
			} catch (InterruptedException e) {
				log.warning("Interrupted when waiting for raster images to load.");
			}
		}
		
		Component component = getView().getComponent();
		RasterImage image = imageCache.getImage();
		RasterKey key = imageCache.getLoaded();
		
		// Nothing is painted until a first image has loaded.
		if (image != null) {
			image.draw(g, this.coordinateTransformer, key.extent, interpolation, component);
		}
	}

	@Override
	protected final boolean needsRepaint( boolean timeChanged) {
		// Hidden layers and time changes build no request and return false.
		if (visibleNow&&
				!timeChanged) {
			DoubleRect extent = getCurrentTile();
			
			CoordinateTransformer coordinateTransformer = this.coordinateTransformer;
			
			int pixelWidth = coordinateTransformer.getWidth();
			int pixelHeight = coordinateTransformer.getHeight();

			String crs = this.crs;
			
			double[] bbox = new double[] {
				extent.minPoint.x,
				extent.minPoint.y,
				extent.maxPoint.x,
				extent.maxPoint.y
			};
			
			String crsParam;
			// Versions are compared as strings: below "1.3.0" the CRS goes out as "srs", otherwise
			// as "crs", and the CRS must then be supported by the CRS manager.
			if (version.compareTo("1.3.0") < 0) {
				crsParam = "srs";
			} else {
				crsParam = "crs";
				
				CrsManager manager = getCrsManager();
				if (!manager.isSupported(crs)) {
					throw new IllegalArgumentException("Provided CRS is not supported, try with a lower WMS version than 1.3.0.");
				}
				// Reversed axis order swaps x and y of both corners, e.g. 10,50,20,60 becomes
				// 50,10,60,20.
				if (manager.isAxesOrderReversed(crs)) {
					double tmp = bbox[0];
					bbox[0] = bbox[1];
					bbox[1] = tmp;	
					tmp = bbox[2];
					bbox[2] = bbox[3];
					bbox[3] = tmp;
				}
			}
			
			StringBuffer buffer = new StringBuffer(baseUrl);
			// A base URL without a query part gets its '?'; one with a query part gets a '&'
			// separator unless it already ends in one.
			if (baseUrl.indexOf('?') < 0) {
				buffer.append('?');
			} else if (!baseUrl.endsWith("&") && !baseUrl.endsWith("?")) {
				buffer.append('&');
			}
			buffer.append("request=").append("GetMap");
			appendParam(buffer, "version", version);
			// The CRS parameter is left out when the CRS is empty.
			if (crs.length() > 0) {
				appendParam(buffer, crsParam, crs);
			}
			appendBbox(buffer, "bbox", bbox);
			// Width and height are the transformer's pixel counts, appended as plain numbers
			// without encoding.
			buffer.append("&"	).append(	"width"		).append("=").append(pixelWidth);
			buffer.append("&"	).append(	"height"	).append("=").append(pixelHeight);
			appendParam(buffer, "layers",		layers		);
			appendParam(buffer, "format",		format		);
			appendParam(buffer, "styles",		styles		);

			if (transparent != null) {
				appendParam(buffer, "transparent",		transparent		);
			}
			if (bgColor != null) {
				appendParam(buffer, "bgColor",		bgColor		);
			}
			
			requestUrl = buffer.toString();
			
			// When the cache accepts the key as pending, older queued loads are dropped and the
			// result of requesting this one is returned; otherwise no load starts and the method
			// returns false.
			RasterKey key = new RasterKey(requestUrl, extent);
			if (imageCache.markPending(key)) {
				imageLoader.clearQueue();
				return imageLoader.request(key);
			}
		}
		return false;
	}
	
	@Override
	public final void refresh() {
		imageLoader.executor.queue.clearJobs();
	}
	
	/**
	 * Reports queued load jobs, not whether an image is cached.
	 */
	@Override
	protected final boolean hasContent() {
		return imageLoader.executor.queue.hasJobs();
	}

	private void appendParam(StringBuffer buffer, String keyName, String value) {
		buffer.append("&"	).append(	keyName	).append("=").append(encodeParam(value));
	}
	
	private static void appendBbox(StringBuffer buffer, String keyName, double[] boundingBox) {
		buffer.append("&"	).append(	keyName	).append("=");
		// Values are comma-joined in StringBuffer's double format, e.g. {10.0, 50.0, 20.0, 60.0}
		// gives bbox=10.0,50.0,20.0,60.0.
		if (boundingBox.length > 0) {
			buffer.append(boundingBox[0]);
			for (int i=1; i<boundingBox.length; ++i) {
				buffer.append(',');
				buffer.append(boundingBox[i]);
			}
		}
	}
	
	/**
	 * Letters, digits and _-., pass through; each other character is encoded in the configured
	 * charset and every byte written as '%' plus lower-case hex, so with UTF-8 "a/b" becomes
	 * "a%2fb". An empty charset returns the value unchanged.
	 */
	private String encodeParam(String value) {
		try {
			String charset = parameterCharacterSet;
			
			if (charset.equals("")) {
				return value;
			} else {
				//Don't create the StringBuffer unless needed.
				StringBuffer buffer = null;
				
				for (int i=0; i<value.length(); ++i) {
					char c = value.charAt(i);
					if (Character.isLetter(c) || Character.isDigit(c) || c == '_' || c == '-' || c == '.' || c == ',') {
						if (buffer != null) {
							buffer.append(value.charAt(i));
						}
					} else {
						// The buffer is created at the first character needing encoding and seeded
						// with the unchanged prefix before it, so values needing no encoding are
						// returned without copying.
						if (buffer == null) {
							buffer = new StringBuffer(value.length() * 2);
							buffer.append(value.substring(0, i));
						}
						String newText = new String(""+ c);
						
						byte[] data = newText.getBytes(charset);
						for (int j=0; j<data.length; ++j) {
							buffer.append("%");
							int unsignedInt = data[j] & 0xFF;
							buffer.append(Integer.toHexString(unsignedInt));
						}
					}
				}
				
				if (buffer == null) {
					return value;
				} else {
					return buffer.toString();
				}
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown charset gives an empty value after logging; the constructor's charset
			// check fails earlier for the same charset.
			log.error(parameterCharacterSet + " is an unsupported charset.");
			return "";
		}
	}
	
	private static CrsManager getCrsManager() {
		try {
			return CrsManager.getInstance();
		} catch (RaveException e) {
			// Only reached from the WMS 1.3.0-and-later branch, so older versions work without CRS
			// support.
			throw new IllegalStateException(
					"CRS support is not available in this version, try with a lower WMS version than 1.3.0.");
		}
	}

	//Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the checked exception passes through unchanged;
		// the RuntimeException return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
