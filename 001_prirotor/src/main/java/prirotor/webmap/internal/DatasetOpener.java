/*
 * Opens a named dataset from a database's source. It returns null when the metadata is closed,
 * checks the encoding when the metadata is valid, and waits for the root to load. On success it
 * prepares the root and adds the dataset to db.datasets.
 */
package prirotor.webmap.internal;

public class DatasetOpener {
    public GeoDataset openDataset(Database db, String resourceName) {
	if(db.source.getMetadata().isClosed()) 
	    return null;

	String path=db.source.getMetadata().keyFor(resourceName);
	String timestampFile=db.source.getMetadata().keyFor(resourceName+"_timestamp");

	if(db.source.getMetadata().isValid()) 
	    GeoDataset.checkEncoding(db.encoding, path, timestampFile, db.source.getMetadata().describe());

	GeoDataset result=new GeoDataset(resourceName, db.source, db.config, false);
	
	result.database=db;
	
	// A nonzero result from awaitRoot is logged and thrown as IllegalArgumentException, so the
	// dataset is never registered.
	if(result.awaitRoot()!=0) {
	    GeoDataset.log.error("Can not open dataset "+result.source+". "+result.errorMessage);
	    throw new IllegalArgumentException("Can not open dataset "+result.source+". "+result.errorMessage);
	}
	else {
	    // Only a MapTile root gets its edge points built; any other root turns caching off.
	    if(result.root instanceof MapTile) {
		MapTile root=(MapTile) result.root;
		root.buildEdgePoints();
	    }
	    else
		result.cacheEnabled=false;
	    
	    db.datasets.addElement(result);
	    return result;
	}
    }
}
