package prirotor.map;

import prirotor.webmap.internal.DataObject;
import prirotor.webmap.internal.StringSplitter;

public final class TextAccessors$MixedTextAccessor extends TextAccessors$DefaultTextAccessor{
   private short attr;
   private String s;

   public TextAccessors$MixedTextAccessor(short index){
      super();
      attr=index;
   }

   public TextAccessors$MixedTextAccessor(String s){
      super();
      this.s=s;
   }

   /**
    * A fixed string, if one was given, takes priority over the attribute. The result is passed
    * through the splitter in full.
    */
   public final String getText(DataObject obj){
      String s2=s!=null?s:attributeToString(obj.offsetBy(attr));
      return StringSplitter.convert(s2,0,s2.length());
   }
}
