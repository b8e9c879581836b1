/*
 * Supplies label text and font measurements for label layers. DefaultTextAccessor keeps a table of
 * text styles: a default style, or one chosen per feature through a bound attribute. It caches
 * font metrics taken from a Graphics. Each subclass chooses the text, either a fixed string or an
 * attribute value converted by attributeToString. The text is returned as-is, upper-cased, or
 * passed through StringSplitter.
 */
package prirotor.map;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import prirotor.labeler.TextAccessor;
import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.AttributeTable;
import prirotor.webmap.internal.ConfigStyles;
import prirotor.webmap.internal.DataObject;
import prirotor.webmap.internal.GeometrySink;
import prirotor.webmap.internal.NamedFont;
import prirotor.webmap.internal.Schema;
import prirotor.webmap.internal.StringSplitter;
import prirotor.webmap.internal.TextStyle;

/**
 * The text accessors of the label layers, as nested classes.
 */
public class TextAccessors
{
public static abstract class DefaultTextAccessor extends TextAccessor{
	/**
	 * The default entry starts with ConfigStyles.defaultFont; named entries are added through
	 * addFont.
	 */
	private final AttributeTable fonts=new AttributeTable(new TextStyle(this,ConfigStyles.defaultFont));
	/**
	 * Any font change clears this flag, so the next calculateMetrics pass fills metrics for newly
	 * added styles.
	 */
	private boolean metricsValid=false;
	
	public DefaultTextAccessor(){		
	}
	
	public final void addFont(String tag,NamedFont font){
		fonts.setNamedValue(tag,new TextStyle(this,font));
		metricsValid=false;
	}
	
	public final void setDefaultFont(NamedFont font){
		this.fonts.defaultValue=new TextStyle(this,font);
		metricsValid=false;		
	}
	
	public final void init(Schema classDef,NamedFont defaultFont,String className){
		if(defaultFont!=null){
			setDefaultFont(defaultFont);
		}
		
		if(className!=null){
			if(classDef!=null){
				// Binding happens only when both a class name and a schema are given; otherwise
				// every feature uses the default style.
				fonts.bind(classDef,className);
			}
		}
	}

	public final void calculateMetrics(Graphics gg){
		// Metrics are taken from the given Graphics once per font change; styles that already have
		// metrics keep them.
		if(metricsValid)return;
		
		TextStyle ts;
		for(int i=0;i<fonts.size;i++){
			ts=(TextStyle)fonts.getValue(i);
			if(ts.metrics==null)
				ts.metrics=gg.getFontMetrics(ts.style.font);
		}
		metricsValid=true;
	}
	
	public void config(ConfigNode styleNode,Schema layerClass){};

	static String attributeToString(DataObject obj){
		Schema cref=obj.getColumn();
		// Line breaks in string values become spaces, so a label stays on one line.
		if(cref.isString())return obj.getString().replace('\n',' ');
		if(cref.hasName())return obj.getName();
		// Type codes map as follows: 0 int, 2 short, 4 byte, 6 boolean, 9 float, 10 double. Any
		// other primitive code falls through to the exception.
		if(cref.isPrimitive())switch(cref.dataType()){
		        case 0:return Integer.toString(obj.getInt());
				case 2:return Short.toString(obj.getShort());
				case 4:return Byte.toString(obj.getByte());
				case 6:return obj.getBoolean()?"true":"false";
				case 9:return Float.toString(obj.getFloat());
				case 10:return Double.toString(obj.getDouble());
		        }
		throw new ClassCastException("Invalid "+(cref.isPrimitive()?"primitive type.":"class."));	
	}

	public final NamedFont getDefaultFont(){
		return ((TextStyle)fonts.defaultValue).style;
	}

	public final String getFontAttributeName(){
		return fonts.name;
	}			

	public final Font getFont(GeometrySink obj){
		return ((TextStyle)fonts.getValueFor(obj)).style.font;
	}

	public abstract String getText(DataObject obj);

	/**
	 * Writes the width into r[0] and the maximum ascent into r[1], so r needs at least two slots.
	 * A null feature uses the default style.
	 */
	public final void textSize(String text,GeometrySink obj,int[]r){
		TextStyle src;
		if(obj!=null){
			src=(TextStyle)fonts.getValueFor(obj);
		}else{
			src=(TextStyle)fonts.defaultValue;
		}
		// Before calculateMetrics has filled this style, measurements come from the default
		// Toolkit instead of a Graphics.
		if(src.metrics==null){
			Toolkit t=Toolkit.getDefaultToolkit();
			FontMetrics f=t.getFontMetrics(src.style.font);
			r[0]=f.stringWidth(text);
			r[1]=f.getMaxAscent();			
		}else{
			r[0]=src.metrics.stringWidth(text);
			r[1]=src.metrics.getMaxAscent();
		}
	}
  }

public static final class UpperTextAccessor extends DefaultTextAccessor{
   private String s;
   private final StringBuffer b=new StringBuffer(20);

   public UpperTextAccessor(short index){
      super();
      this.attr=index;
   }

   public UpperTextAccessor(String s){
      super();
      this.s=s;
   }

   public final String getText(DataObject obj){
      // A fixed string, when given, replaces the attribute value for every feature.
      String s2=s!=null?s:attributeToString(obj.offsetBy(attr));
      int len=s2.length();
      // The buffer is reused across calls, so it is cleared first. For example, "Main st" becomes
      // "MAIN ST".
      b.setLength(0);
      for(int i=0;i<len;++i){
         char c=s2.charAt(i);
         b.append(Character.toUpperCase(c));
      }
      return new String(b);
   }

   private short attr;
}

public static final class MixedTextAccessor extends DefaultTextAccessor{
   private short attr;
   private String s;

   public MixedTextAccessor(short index){
      super();
      attr=index;
   }

   public MixedTextAccessor(String s){
      super();
      this.s=s;
   }

   public final String getText(DataObject obj){
      String s2=s!=null?s:attributeToString(obj.offsetBy(attr));
      return StringSplitter.convert(s2,0,s2.length());
   }
}

public static final class StringAttributeAccessor extends DefaultTextAccessor{
   private short attr=32767; // 32767: no attribute set
   private String s;

   public StringAttributeAccessor(){
      super();
   }

   public StringAttributeAccessor(short index){
      super();
      attr=index;
   }

   public StringAttributeAccessor(String s){
      super();
      this.s=s;
   }

   public final String getText(DataObject obj){
      return s!=null?s:attributeToString(obj.offsetBy(attr));
   }

	public final void config(ConfigNode style,Schema def){
		// Looks up the column named by the textAttribute setting in the layer's schema; getText
		// reads that column from then on.
		attr=def.attributeIndex(style.getValue("textAttribute"));			
	}

}
}
