package prirotor.map;

import java.util.Enumeration;

import prirotor.geometry.PointArray2D;

/**
 * To be implemented by application-specific classes to make them renderable on map
 */
public interface MapObject{
    
    String getClassName();

    String getAttribute(String name);
    
    /**
     * Retrieves the geometry of the object.
     */
    PointArray2D getGeometry(PointArray2D target);

    /**
     * Names of the object's attributes
     */
    public Enumeration getAttributeNames();
    
}
