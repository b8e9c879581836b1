package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.ClusterIterator;

/**
 *
 *
 * The Filter class represents a GeoIterator in which a filterobject manipulates or filters the result delivered by another
 * iterator.
 *
 *
 * This class does not influence the metadata of a GeoDataSet, rather it returns objects with the same metadata as objects contained in the
 * sourceiterator adding some transformation on top of it.
 */
public abstract class Filter extends GeoIterator {
  /**
   * All metadata queries are delegated to this iterator, so it must be set before any of them is
   * called.
   */
  private GeoIterator source;
  
  public Filter(GeoIterator sourceIterator){
    source = sourceIterator;
  }

  /**
   *
   * Retrieve the next object from the source iterator/filter and optionally filter and modify that object.
   * @param target the object to fill
   * @return true if an object was delivered
   */
  @Override
  public abstract boolean next( GeoObject target) throws RaveException;
  @Override
  public void reset(){
    source.reset();
  }
  /**
   * @return class of objects in underlying iterators/filters, <b>this means a filter doesn't change or transform classObjects!</b>
   */
  @Override
  public ClassObject getClassObject(){
    return source.getClassObject();
  }

  /**
   * @return cluster aggregation level of the source iterator.
   */
  @Override
  public final int getLevel(){
    return source.getLevel();
  }
  @Override
  final public boolean isLevelCompletelyLoaded(){
    return source.isLevelCompletelyLoaded();
  }

  //Since a filter can not change the metadata it will always represent the dataset of it's source!
  @Override
  public final GeoDataset getDataset(){
    return source.getDataset();
  }

  /**

   * @return the sourceIterator/Filter wrapped into this object.
   */
  public final GeoIterator getSource(){
    return source;
  }
/**
 * Replaces the source of this filter.
 * @param db the new source
 */
  public final void setSource(GeoIterator db){
      source = db;
  }
    /**
     * Reinitializes the source: a source filter is reinitialized, any other source is reset.
     * @throws prirotor.RaveException
     */
    public void reinitialize() throws RaveException{
        GeoIterator ig;
        // A nested filter is reinitialized recursively so the whole chain reaches its root
        // iterator, which alone is reset.
        if ((ig=getSource())!=null){
            if (ig instanceof Filter){
                ((Filter)ig).reinitialize();
            } else {
               (ig).reset();            }
        }
    }
    @Override
    public GeoObject createGeoObject(){
      // Objects come from the source so they carry the source's class metadata.
      return getSource().createGeoObject();
    }
  /*
  Find bottom filter's source iterator
  */
protected final GeoIterator getRootSource(){
    Filter f = null;
    // Walks down nested filters; stops at the first filter whose source is null or not a filter,
    // and returns that source.
    for(Filter k=this;k!=null;k = (Filter)k.getSource()){
        f = k;
        GeoIterator ig;
        if (((ig = k.getSource())!=null) && ig instanceof Filter ){
        } else {
            break;
        }
    }
    return f.getSource();
}
        /**
 * Finds the objects inside a passthrough 'pipe'
 * @return null if there is no root source, otherwise the clusters of the root 'clusteriterator'
 */
    final ObjectArray getObjectArray() {
       ClusterIterator c;
       // The root source is cast to ClusterIterator, so a chain ending in another iterator type
       // throws ClassCastException here.
       if ((c=(ClusterIterator)getRootSource())==null){
           return null;
       }
       return c.clusters;
    }  
    @Override
    public boolean isFilter(){
        return true;
    }
}
