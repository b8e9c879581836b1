package prirotor.server.impl;

import java.util.Enumeration;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.map.MapObject;

/**
 * this class provides the
 * public MapObject implementation.
 */
final class GeoMapObject implements MapObject {
  private final GeoObject geoObject;
  private final double scaleX;
  private final double scaleY;

  GeoMapObject( GeoObject obj, double fx, double fy ) {
    if ( obj==null ) {
      throw new IllegalArgumentException("Input geo object cannot be null.");
    }
    scaleX=fx;
    scaleY=fy;
    geoObject = obj;
  }

  /**
   * Get the value of an attribute as String.
   * Strings, enumerations and primitives are returned as string,
   * e.g. byte, int, etc.
   * 
   * @param attribute The name of the attribute to get as String
   * @return the string value of the attribute,
   *         the string "unknown type" if a primitive cannot be represented as string,
   *         an empty string for void primitives, arrays and other types.
   */
  public final String getAttribute( String attribute ) {
    // Primitive type codes map to Java types; unmapped codes give "unknown type" and code 11 an
    // empty string.
    short id = geoObject.getClassObject().getAttributeId(attribute);
    DataObject ao = geoObject.getAttribute(id);
    ClassObject cls = ao.getClassObject();
    if (cls.isString()) {
      return ao.getString();
    } else if (cls.isPrimitive()) {
      switch (cls.getPrimitiveType()) {
        case 4:
          return Byte.toString(ao.getByte());
        case 0:
          return Integer.toString(ao.getInt());
        case 2:
          return Short.toString(ao.getShort());
        case 9:
          return Float.toString(ao.getFloat());
        case 10:
          return Double.toString(ao.getDouble());
        case 6:
            return Boolean.toString(ao.getBoolean());
        case 11:
          return ""; // just return empty string
      }
      return "unknown type";
    } else if (cls.isArray()) {
      return ""; // arrays are not supported at the moment
    } else {
      if (cls.isEnumeration()) {
        return ao.getEnumerationString();
      } else {
        // unknown type
        return "";
      }
    }
  }

  /**
   * get an enumeration of all the attribute names except arrays and objects.
   */
  public final Enumeration getAttributeNames() {
    return new AttributeNameEnumeration(geoObject.getClassObject());
  }

  public final String getClassName() {
    return geoObject.getClassObject().getName();
  }

  /**
   * get the array of points that describes the objects geometry.
   * The given array is resized to hold exactly the points of the geometry.
   */
  public final PointArray2D getGeometry( PointArray2D la ) {

    PointArray2D p = (la != null) ? la : new PointArray2D();

    // this method should only be available for PriroTorMapObjects:
    if (!getClass().getName().equals("prirotor.map.PriroTorMapObject")){
      p.resize(0);
      return p;
    }
    

    PointArray pa = new PointArray();
    geoObject.lineGeometry(pa);

    p.resize(pa.size());
    for (int i = 0; i < pa.size(); i++) {
      // Each point is scaled from dataset units by the dataset factors.
      p.set(i, pa.getX(i) * scaleX, pa.getY(i) * scaleY);
    }
    return p;
  }

  /**
   * inner class, iterates through the name of attributes.
   */
  static final class AttributeNameEnumeration implements Enumeration {
    private final ClassObject classObject;
    private short attributeId;

    AttributeNameEnumeration( ClassObject cls ) {
      classObject = cls;
      // go to first element
      attributeId = classObject.firstAttributeId();

      skipUnsupported();
    }

    private void skipUnsupported() {
      // 32767 marks the end of the attribute list.
      if (attributeId == 32767) {
        return; // no more attributes
      }

      final ClassObject attCls = classObject.getAttributeClass(attributeId);
      // Strings, enumerations and primitives other than type 11 are listed; anything else is
      // skipped by recursing through nextElement.
      if ((attCls.isString() || attCls.isEnumeration() || attCls.isPrimitive()) && (attCls.getPrimitiveType() != 11)) {
        return; // supported type
      } else {
        nextElement(); // skip this one
      }
    }

    public final boolean hasMoreElements() {
      return attributeId != 32767;
    }

    public final Object nextElement() {
      // The name is captured before advancing, so the skip logic moves to the next supported
      // attribute.
      String n = classObject.getAttributeName(attributeId);

      // go to next element
      attributeId = classObject.nextAttributeId(attributeId);

      skipUnsupported();
      return n;
    }
  }

}
