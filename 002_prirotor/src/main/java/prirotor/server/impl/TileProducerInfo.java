/*
 * Carries one producer's tiling parameters: batch columns and rows, image format, border offsets,
 * worker count and grid geometry per zoom step. One constructor posts the name to a remote
 * TilesInfo endpoint and parses the XML answer. It leaves borders and instances at -1, values the
 * HTTP producer does not read. The other constructor reads a local config node with defaults and
 * rejects a worker count below 1.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * Contains the tiling info used to produce tiles.
 */
public final class TileProducerInfo {
    public final String name;
    /**
     * Pixel offset of the tile area within a produced image.
     */
    final int borderWidth, borderHeight;
    /**
     * Number of tiles aligned together and produced at a time.
     */
    public final int columns, rows;
    public final @NonNull String imageFormat;
    /**
     * Number of map workers the local producer starts; -1 when the info was fetched remotely.
     */
    final int instances;
    public final @NonNull GridSettings geometry;
    String extra;

    public TileProducerInfo(
            final String serviceName,
            final String mapServiceUrl)
            throws IOException,
                   XmlParseException,
                   ConfigException2 {
        this.name = serviceName;
        // Ask the map service to describe itself
        final @NonNull String toSend = "name=" + name;
        // The service URL gets /TilesInfo appended; tile requests later go to /Tiles on the same
        // base.
        final @NonNull URL http =
                new URL(mapServiceUrl + "/TilesInfo");
        final @NonNull URLConnection conn = http.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        final @NonNull ConfigNode config;
        // Write request parameters
        try(final @NonNull OutputStreamWriter writer =
                    new OutputStreamWriter(conn.getOutputStream())) {
            writer.write(toSend);
            writer.flush();
        }
        try(final @NonNull InputStream configStream =
                    conn.getInputStream()) {
            config = new XmlConfig(configStream, "TileProducer");
        }
        this.imageFormat = config.getValue("imageFormat");
        // Integer.parseInt throws NumberFormatException if nX or nY is not integer text.
        this.columns     = Integer.parseInt(config.getValue("nX"));
        this.rows        = Integer.parseInt(config.getValue("nY"));
        final @NonNull ConfigNode @NonNull [] zoomSteps = config.getSubNodes("ZoomStep");
        final double[] tileWidthsGeo  = new double[zoomSteps.length];
        final double[] tileHeightsGeo = new double[zoomSteps.length];
        // Entries are indexed in the order the ZoomStep nodes are returned.
        for(int idx = 0; idx < zoomSteps.length; ++idx) {
            tileWidthsGeo[idx]  = Double.parseDouble(zoomSteps[idx].getValue("tileWidthGeo"));
            tileHeightsGeo[idx] = Double.parseDouble(zoomSteps[idx].getValue("tileHeightGeo"));
        }
        this.geometry = new GridSettings(config, tileWidthsGeo, tileHeightsGeo);
        this.instances   = -1;
        this.borderHeight = -1;
        this.borderWidth = -1;
    }

    public TileProducerInfo(
            final String producerName,
            final ConfigNode config)
            throws ConfigException2 {
        this.name = producerName;
        // Parse
        final double originX     = config.getValue("originX",      0.0);
        final double originY     = config.getValue("originY",      0.0);
        final int    tileWidth   = config.getValue("tileWidthPix", 250);
        final int    tileHeight  = config.getValue("tileHeightPix",250);
        this.   columns   = config.getValue("nX",            3);
        this.   rows      = config.getValue("nY",            3);
        // Borders default to one tile's pixel size, e.g. 250 by 250, and TileBatch skips them
        // before cutting tiles.
        this.borderWidth  = config.getValue("borderWidth",  tileWidth);
        this.borderHeight = config.getValue("borderHeight", tileHeight);
        this.imageFormat  = config.getValue("imageFormat");
        final @NonNull ConfigNode @NonNull [] zoomSteps = config.getSubNodes("ZoomStep");
        final double[] tileWidthsGeo  = new double[zoomSteps.length];
        final double[] tileHeightsGeo = new double[zoomSteps.length];
        for(int idx = 0; idx < zoomSteps.length; ++idx) {
            tileWidthsGeo[idx]  = zoomSteps[idx].getValue("tileWidthGeo",  0.01);
            tileHeightsGeo[idx] = zoomSteps[idx].getValue("tileHeightGeo", 0.01);
        }
        final @Nullable ConfigNode map = config.getSubNode("GeoMap");
        final @NonNull String dummyNode = "";
        // Save
        final @NonNull String copyright = ServerUtils.getValueOrDefault(map, "copyright", dummyNode);
        final @NonNull String crsString = ServerUtils.getValueOrDefault(map, "crs", dummyNode);
        // Without a GeoMap node, the no-argument length unit is used.
        @NonNull LengthUnit lengthUnit = new LengthUnit();
        if(map != null) {
            lengthUnit = new LengthUnit(map);
        }
        this.geometry = new GridSettings(originX, originY,
                                         lengthUnit.nominalToMeter,
                                         tileWidth, tileHeight,
                                         tileWidthsGeo, tileHeightsGeo,
                                         copyright, crsString);
        this.instances = config.getValue("nInstances", 1);
        // LocalTileProducer sizes its worker array from this value, so zero or negative counts are
        // rejected here.
        if(instances <= 0)
            throw new ConfigException2("nInstances must be larger than 0");
    }
}
