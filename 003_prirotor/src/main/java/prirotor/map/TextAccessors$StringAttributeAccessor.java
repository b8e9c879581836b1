package prirotor.map;

import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.DataObject;
import prirotor.webmap.internal.Schema;

/**
 * Text comes from a fixed string or from an attribute column, with 32767 meaning no column.
 */
public final class TextAccessors$StringAttributeAccessor extends TextAccessors$DefaultTextAccessor{
   private short attr=32767; // 32767: no attribute set
   private String s;

   public TextAccessors$StringAttributeAccessor(){
      super();
   }

   public TextAccessors$StringAttributeAccessor(short index){
      super();
      attr=index;
   }

   public TextAccessors$StringAttributeAccessor(String s){
      super();
      this.s=s;
   }

   public final String getText(DataObject obj){
      // A fixed string takes priority, and if neither it nor an attribute is set, the offset is
      // the 32767 marker.
      return s!=null?s:attributeToString(obj.offsetBy(attr));
   }

	public final void config(ConfigNode style,Schema def){
		// Overrides any index passed to the constructor, but not a fixed string.
		attr=def.attributeIndex(style.getValue("textAttribute"));			
	}

}
