package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoObject;

/** A table of values keyed by the integer value of a bound attribute, with a
 * default value for keys that have no value. */

public final class AttributeTable {

  /**
   * 32767 marks the table as unbound, so getValueFor returns the default value.
   */
  private short attributeId=32767;            // Id of attribute to read values from, 32767 if unbound
  private ClassObject attributeClass;         // Target class for attribute to read values for
  private short primitiveType;                // Target class primitive type
  private Object[] values;                    // Values of any type, indexed by key
  
  public String name="";                      // Name of this table. Just a descriptive string.
  public Object defaultValue;                 // Default value, to return in case no value exists for this object
  public int size=0;                          // Number of values in this table

  /** Create an empty AttributeTable with the supplied default value stretching over the full range. */

  public AttributeTable(Object defaultVal) {
    defaultValue=defaultVal;
    values=new Object[0];
  }

  /** Create an empty AttributeTable with the default value 1; the argument is not used. */

  public AttributeTable(int unused) {
    defaultValue=1;
    values=new Object[0];
  }

  /** This method tells the attribute table what attribute to read values from. This must
   * be done before calls to the getValueFor() method can be expected of this object.
   * Note that no validation is made on the validity of the attribute with respect to
   * the values in the attribute table. */

  public final void bindAttribute(ClassObject classObject,String attr) {
    name=attr;
    attributeId=classObject.getAttributeId(attr);
    attributeClass=classObject.getAttributeClass(attributeId);
    primitiveType=attributeClass.getPrimitiveType();
  }

  /** This method sets a single value in this attribute table. Note that the key must be the
   * internal index of the attribute value. */

  public final void setValue(int key,Object value) throws Exception {
    if(key<0) throw new Exception("Invalid key in attribute table (<0).");  // Key must not be negative
    // Grows by 8 beyond the key so that close follow-up keys do not each force a copy; new slots
    // hold the default value.
    if(key>=values.length) ensureCapacity(key+8);
    values[key]=value;
    // Size is the highest set key plus one, so gaps below it read as the default value.
    size=Math.max(size,key+1);
  }

  /** This method works much like setValue, but takes the key as a string. For enumerations
   * the key is first matched exactly against the enumeration strings. Otherwise, or if no
   * string matches, the key must be the decimal string of the integer index. */

  public final void setValueByKey(String key,Object value) throws Exception {
    int index=-1;
    // Type 12 is matched against enumeration strings first; other types go straight to the numeric
    // path.
    if(primitiveType==12) for(int i=0;i<attributeClass.nEnumerationStrings();i++) if(attributeClass.getEnumerationString((short)i).equals(key)) {
      index=i;
      break;
    }
    if(index<0) {
      // Only a leading digit is checked; other bad text still makes parseInt throw
      // NumberFormatException.
      if(key.length()==0||key.charAt(0)<'0'||key.charAt(0)>'9') throw new Exception("Invalid key: "+key);
      index=Integer.parseInt(key);
    }
    setValue(index,value);
  }

  /** Retrieve a value by key. It is up to the calling method to worry about type conversions
   * of the supplied values. The default value is returned for keys outside the table. */

  public final Object getValue(int key) {

    if(key>=0&&key<size) return values[key];
    else return defaultValue;
  }

  public final boolean hasValues() {

    // Tests array capacity, which is the same as having had any value set, since setValue always
    // grows the array.
    if(values.length>0) return true; else return false;

  }

  /** Returns an integer key that identifies the object's attribute value. It returns -1
   * if the attribute type cannot be interpreted as a key. */

  private final int readKey(GeoObject object) {

    int key=-1;
    // Types not listed give key -1, which getValue maps to the default value.
    switch(primitiveType) {
      case 0:
        key=object.getAttribute(attributeId).getInt();
        break;
      case 4:
        key=object.getAttribute(attributeId).getByte();
        break;
      case 2:
      case 12:
        key=object.getAttribute(attributeId).getShort();
        break;
    }
    return key;

  }

  /** Retrieve the value for this object attribute. If the table has not been bound to an attribute,
   * or the key is outside the table, the default value will be returned. */

  public final Object getValueFor(GeoObject object) {

    if(attributeId==32767) return defaultValue;
    return getValue(readKey(object));

  }

  /** Grow the table to the supplied target capacity by copying values to a new array. */

  private void ensureCapacity(int minCapacity) {

    Object[] newValues=new Object[minCapacity];
    System.arraycopy(values,0,newValues,0,values.length);
    // New slots are filled with the default value so that unset keys below size match getValue's
    // fallback.
    for(int i=values.length;i<newValues.length;i++) newValues[i]=defaultValue;
    values=newValues;
  }

}
