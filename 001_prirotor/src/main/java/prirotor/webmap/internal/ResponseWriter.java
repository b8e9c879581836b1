/*
 * Forwards a loaded tile or an error message to the GeoDataset sink through its static load and
 * failWith methods.
 */
package prirotor.webmap.internal;

public class ResponseWriter
{
  public final GeoDataset sink;
  
  public void write(BlockSource source)
  {
    GeoDataset.load(this.sink,source);
  }

  public void writeText(String errorMessage)
  {
    GeoDataset.failWith(this.sink,errorMessage);
  }

  public ResponseWriter(GeoDataset sink)
  {
    this.sink=sink;
  }
}
