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
import prirotor.webmap.internal.TextStyle;

/**
 * Keeps one text style per font tag. Cached metrics are invalidated whenever a font changes.
 */
public abstract class TextAccessors$DefaultTextAccessor extends TextAccessor{
	private final AttributeTable fonts=new AttributeTable(new TextStyle(this,ConfigStyles.defaultFont));
	private boolean metricsValid=false;
	
	public TextAccessors$DefaultTextAccessor(){		
	}
	
	public final void addFont(String tag,NamedFont font){
		fonts.setNamedValue(tag,new TextStyle(this,font));
		metricsValid=false;
	}
	
	public final void setDefaultFont(NamedFont font){
		this.fonts.defaultValue=new TextStyle(this,font);
		metricsValid=false;		
	}
	
	/**
	 * The font attribute is bound only when both the schema and the class name are given.
	 */
	public final void init(Schema classDef,NamedFont defaultFont,String className){
		if(defaultFont!=null){
			setDefaultFont(defaultFont);
		}
		
		if(className!=null){
			if(classDef!=null){
				fonts.bind(classDef,className);
			}
		}
	}

	public final void calculateMetrics(Graphics gg){
		if(metricsValid)return;
		
		TextStyle ts;
		// Only styles with no metrics yet are measured, so changing a font does not re-measure
		// styles that already have metrics.
		for(int i=0;i<fonts.size;i++){
			ts=(TextStyle)fonts.getValue(i);
			if(ts.metrics==null)
				ts.metrics=gg.getFontMetrics(ts.style.font);
		}
		metricsValid=true;
	}
	
	public void config(ConfigNode styleNode,Schema layerClass){};

	/**
	 * Newlines are turned into spaces. Any type other than string, named or a listed primitive
	 * throws ClassCastException.
	 */
	static String attributeToString(DataObject obj){
		Schema cref=obj.getColumn();
		if(cref.isString())return obj.getString().replace('\n',' ');
		if(cref.hasName())return obj.getName();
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

	public final void textSize(String text,GeometrySink obj,int[]r){
		TextStyle src;
		if(obj!=null){
			src=(TextStyle)fonts.getValueFor(obj);
		}else{
			src=(TextStyle)fonts.defaultValue;
		}
		// Before calculateMetrics has run, sizes come from the toolkit's metrics instead of the
		// graphics' metrics.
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
