package prirotor.map;

import prirotor.webmap.internal.DataObject;

public final class TextAccessors$UpperTextAccessor extends TextAccessors$DefaultTextAccessor{
   private String s;
   /**
    * A reused buffer, so one instance must not be used from several threads at once.
    */
   private final StringBuffer b=new StringBuffer(20);

   public TextAccessors$UpperTextAccessor(short index){
      super();
      this.attr=index;
   }

   public TextAccessors$UpperTextAccessor(String s){
      super();
      this.s=s;
   }

   /**
    * Upper-cases one char at a time, so no locale rules apply and a character never expands into
    * several.
    */
   public final String getText(DataObject obj){
      String s2=s!=null?s:attributeToString(obj.offsetBy(attr));
      int len=s2.length();
      b.setLength(0);
      for(int i=0;i<len;++i){
         char c=s2.charAt(i);
         b.append(Character.toUpperCase(c));
      }
      return new String(b);
   }

   private short attr;
}
