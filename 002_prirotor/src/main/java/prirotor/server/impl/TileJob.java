package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/** Job producing a single tile. */
public final class TileJob extends MapJob {

	/** Parameters of the job. */
	private final TileCoordinate coords;

	/** Tile producer state. */
	private TileProducerInfo state;

	/** Creates new tile job. */
	public TileJob(@NonNull TileProducerInfo info, @NonNull TileCoordinate coords) {
		super(info.imageFormat, null);
		this.state = info;

		// zarovnání na nejbližší nižší souřadnici mřížky
		this.coords = new TileCoordinate(
				alignDown(coords.tx, state.columns),
				alignDown(coords.ty, state.rows),
				coords.zoomStep);
	}

	/** Zaokrouhlí souřadnice tiles dolů na násobek tile size. */
	public static int alignDown(int tileNr, int tileSize) {

		// Integer division truncates toward zero, so negatives are shifted first to round toward
		// minus infinity; for tileSize 4, -1 gives -4 and 5 gives 4. tileSize must be positive.
		if (tileNr < 0) {
			return (tileNr - (tileSize - 1)) / tileSize * tileSize;
		} else {
			return (tileNr - (tileNr % tileSize));
		}
	}

	/** Nothing to read from the request. */
	@Override public final void readRequest(HttpServletRequest request) throws IllegalArgumentException {
	}

	/** Vytvoří kompletní GeoMap. */
	@Override
	public final void prepareMap2(@NonNull GeoMap map) throws RaveException {

		// velikost obrázku v pixelech
		int width = state.geometry.tileWidthPix * state.columns + (state.borderWidth << 1); // přičítám okraj na obou stranách
		// The image covers the whole batch plus a buffer margin on each side, so bufferX and
		// bufferY are added twice.
		int height = state.geometry.tileHeightPix * state.rows + (state.borderHeight << 1);
		map.setWidth(width);
		map.setHeight(height);

		// velikost pixelu v kartografických jednotkách
		double geoWidth = state.geometry.tileWidthGeo[coords.zoomStep] / state.geometry.tileWidthPix;
		double geoHeight = state.geometry.tileHeightGeo[coords.zoomStep] / state.geometry.tileHeightPix;

		// střed mapy v kartografických jednotkách
		double geoX = snapToGrid(state.geometry.originX + state.geometry.tileWidthGeo[coords.zoomStep] * (coords.tx + state.columns / 2.0), geoWidth);
		double geoY = snapToGrid(state.geometry.originY + state.geometry.tileHeightGeo[coords.zoomStep] * (coords.ty + state.rows / 2.0), geoHeight);

		map.setGeoCenterX(geoX);
		map.setGeoCenterY(geoY);
		map.setGeoSize(geoWidth * width, geoHeight * height);
	}

	/** Zaokrouhlí souřadnici na nejbližší souřadnici mřížky s krokem size. */
	private static double snapToGrid(double coord, double size) {

		// Rounds half away from zero to a multiple of size; with size 2, 3.0 gives 4.0 and -3.0
		// gives -4.0. The int cast limits coord / size to the int range.
		if (coord > 0) {
			return (int)((coord / size) + 0.5) * size;
		} else {
			return (int)((coord / size) - 0.5) * size;
		}
	}

	/** Nothing to undo after map production. */
	@Override
	public final void unprepareMap2(GeoMap map) {
	}

	/** Creates tile batch for network transport. */
	public final @NonNull TileBatch createStream() throws IOException {
		return new TileBatch(state, coords, getImage(), getName());
	}
}
