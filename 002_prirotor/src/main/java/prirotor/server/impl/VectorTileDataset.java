package prirotor.server.impl;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import prirotor.GeoDataset;
import prirotor.misc.XmlConfig;

/** Describes a vector dataset, that reads its data from a VectorTileService */
@NonNullByDefault
public final class VectorTileDataset extends Attribute {

    /** The class table registered for this dataset */
    private ClassTable dataset;
    
    /** Creates a dataset table from the description in the config file and saves it as the value in an 
     * attribute.
     * @param config The config file with the dataset info.
     * @param accessManager Resolves the service names.
     * @param services Running VectorTile services.
     * @param jsBuilder The JavaScript code builder to add the config to.
     */
    public VectorTileDataset(
            final XmlConfig config, final AccessManager accessManager, final Map<String, VectorTileService> services, 
            final JsCodeBuilder jsBuilder) 
  throws LocatedConfigException {
        super(jsBuilder);
        // Create the dataset object, if required
        String path;
        String id;
        VectorTileService vts;
        DatasetService ds;
        try {
            // Missing database or dataset values fail before the service is looked up.
            path = config.getValue("database");
            id   = config.getValue("dataset");
                        
            // Store the dataset name, that is used by the viewer to select datasets
            name = jsBuilder.registerDataset(this, config.getValue("name"));
        } catch (Exception e) {
            throw new LocatedConfigException(config, e.getMessage());
        }
        
        // The service is looked up by the resolved "webmap5" vectortile URL for the database path.
        if ((vts = services.get(accessManager.resolveServiceUrl("webmap5", "vectortile", path))) != null) {
            if ((ds = vts.getDataset(id)) == null)
                throw new LocatedConfigException(config, "Could not find vector dataset '"+id+"' in database '"+path+"'");

            try {
                String scaleX, 
                       scaleY;
                // With tiling, the factors are scaled by the length of one degree at the equator in meters
                double factor = ds.tiling == null ? 1.0 : 111319.4907932;
                // For example, a factor of 0.00001 with tiling becomes 1.113194907932.
                scaleX        = jsBuilder.numberLiteral(ds.dataset.getFactor(0) * factor);
                scaleY        = jsBuilder.numberLiteral(ds.dataset.getFactor(1) * factor);
                
                // Set the value
                dataset = jsBuilder.registerVariable(new ClassTable(jsBuilder, ds.dataset, 
                                                                   config.getValue("protected", false)));
                // With path "roads" and id "x", the data URL is vecUrl+"/roads.x/le/". The last
                // argument is a level count, so maxLevel 12 gives 13.
                value = "new "+jsBuilder.registerName(""+jsBuilder.namespace+".VectorDataset")+"("
                        +dataset.errorValue+","
                        +jsBuilder.tileUrl+","
                        +jsBuilder.registerName(""+jsBuilder.vecUrl+"+'/"+path+".'")+"+'"+id+"/le/',"
                        +scaleX+","
                        +scaleY+","
                        +(dataset.maxLevel+1)+")";
            } catch (Exception e) {
                // Any failure while building the value, the class table included, becomes a config
                // error with the location.
                throw new LocatedConfigException(config, "Error: "+e.getMessage());
            }
        } else
            throw new LocatedConfigException(config, "Could not find VectorTileService '"+path+"'");
    }

    /** Add the class name that will be used on the client side to the dataset, so
     * that attributes can reference it. */
    @Override
    public final void setName(final @NonNull String className) {
        // Several classes may reference this dataset; each name is added only once.
        if (!dataset.classNames.contains(className))
            dataset.classNames.add(className);
    }

}
