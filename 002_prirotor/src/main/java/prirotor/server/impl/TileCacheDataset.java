/*
 * Builds the JavaScript expression that constructs a client-side tiled image dataset, stores it in
 * value, and registers the dataset name with the JsCodeBuilder. One constructor takes the grid
 * from a running tile cacher that it finds through the access manager. The other takes URL, origin
 * and tile size straight from the configuration and passes them as a JSON object. Each constructor
 * turns a failure while reading the configuration into a LocatedConfigException that carries the
 * config node.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlConfig;

public class TileCacheDataset extends Attribute {
public TileCacheDataset(@NonNull XmlConfig config, @NonNull JsCodeBuilder jsBuilder, @NonNull AccessManager accessManager, @Nullable TileCacheManager tileCacheManager) throws LocatedConfigException {
    super(jsBuilder);
    String database;
    // Get names
    try {
        database = config.getValue("database");
        name = jsBuilder.registerDataset(this, config.getValue("name"));
    } catch (Exception e) {
        throw new LocatedConfigException(config, e.getMessage());
    }
    
    // Get tile cacher
    if (tileCacheManager == null)
        throw new LocatedConfigException(config, "Map module is not running");
    GridSettings grid;
    // The database name is resolved to a map2 tilecacher service URL before the lookup, and null
    // means no such cacher. Only the first entries of tileWidthGeo and tileHeightGeo are used, and
    // the array's length gives the level count.
    if ((grid = tileCacheManager.getTileCacher(accessManager.resolveServiceUrl("map2", "tilecacher", database))) == null)
        throw new LocatedConfigException(config, "Could not find tile cacher '"+database+"'");
    
    // Set value
    value = "new "+jsBuilder.registerName(jsBuilder.namespace+".ImageDataset")+"("
                 +jsBuilder.tileUrl+","
                 +jsBuilder.serverUrl+"+'/map2/GetTile?name="+database+"',"
                 +jsBuilder.numberLiteral(grid.originX)+","
                 +jsBuilder.numberLiteral(grid.originY)+","
                 +jsBuilder.numberLiteral(grid.tileWidthGeo[0])+","
                 +jsBuilder.numberLiteral(grid.tileHeightGeo[0])+","
                 +grid.tileWidthPix+","
                 +grid.tileWidthGeo.length
             +")";
}

public TileCacheDataset(XmlConfig config, JsCodeBuilder jsBuilder) throws LocatedConfigException {
    super(jsBuilder);
    JsonBuilder json;
    try {
        json = new JsonBuilder(jsBuilder);
        
        // Check if the config specifies a coordinate system
        if (config.hasValue("crs"))
            json.putQuotedString("crs", config.getValue("crs"));
        else
            // If not, use the one defined for the whole map
            json.putEncodedString("crs", jsBuilder.tileUrl);

        json.putQuotedString("url",            config.getValue("url"));
        // A missing or non-numeric value makes parseDouble throw, and the catch below reports it
        // against this config node.
        json.putNumber("originX",              Double.parseDouble(config.getValue("originX")));
        json.putNumber("originY",              Double.parseDouble(config.getValue("originY")));
        json.putNumber("tileWidth",            Double.parseDouble(config.getValue("tileWidth")));
        json.putNumber("tileHeight",           Double.parseDouble(config.getValue("tileHeight")));
        if (config.hasValue("tileSizePixels")) 
            json.putNumber("tileSizePixels",
                                                config.getValue("tileSizePixels", 256));
        if (config.hasValue("levels"))        
            json.putNumber("levels",           Integer.parseInt(config.getValue("levels")));
        // The default function fills {x}, {y} and {z} in the URL pattern, with y written as
        // -(y+1). For y=0 the template receives -1.
        json.putEncodedString("urlFunction",   config.getValue("urlFunction",
                                                "function(p,x,y,z){return p.replace(\"{x}\",x).replace(\"{y}\",-(y+1)).replace(\"{z}\",z)}")
                                                );
        if (config.hasValue("boundingBox")) {
            // The box is split on single spaces and each pair is swapped. For "a b c d" the bounds
            // become min [b,a] and max [d,c].
            String[] bb = config.getValue("boundingBox").split(" ");
            json.putEncodedString("bounds", "{min:["+bb[1]+","+bb[0]+"],max:["+bb[3]+","+bb[2]+"]}");
        }
        
        value = "new "+jsBuilder.registerName("mivalor.map.TiledImageDataset")+"("
                        +json.toJson()
                    +")";
        // The name is registered only after every value has parsed, so an exception above skips
        // the registration.
        name = jsBuilder.registerDataset(this, config.getValue("name"));
    } catch (Exception e) {
        throw new LocatedConfigException(config, e.getMessage());
    }
}
}
