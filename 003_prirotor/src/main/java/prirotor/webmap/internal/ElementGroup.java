/*
 * Holds map features in a growable array whose order is the draw order: index 0 is drawn first and
 * the last entry ends up on top. Picking walks from the end, so the topmost features are reported
 * first. The config constructor builds children from sub-nodes with three known names and skips
 * all others. Drawing culls features by their geographic bounds against the view widened by 20%
 * per side.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

// Layer holding a growable list of map features.
public class ElementGroup extends AbstractMapLayer
{
   /**
    * Only the first count entries are valid; the array is package-visible and is read directly by
    * SymbolEnumerator.
    */
   MapFeature[] elements=new MapFeature[20];
   public int count;
	private boolean background=false;

	public ElementGroup(){}

	ElementGroup(ConfigNode config,MapResources styles) throws MapException2
	{
		super(config);
		background=config.getValue("background",background);
		ConfigNode[] subElements=config.getSubNodes();
		for (int i=0;i<subElements.length;i++)
		{
         ConfigNode element=subElements[i];
         String name;
         // Sub-nodes with any other name are skipped without error.
         if ((name=element.getName()).equals("CustomSymbol"))
				add(new CustomSymbol(subElements[i],styles));
         else if (name.equals("CustomLine"))
				add(new CustomLine(subElements[i]));
         else if (name.equals("CustomPolygon"))
				add(new CustomPolygon(subElements[i]));
		}
	}

	/**
	 * Matches by reference and removes only the first occurrence.
	 */
	public final void remove(MapFeature element)
	{
		for (int i=0;i<count;i++)
			if (elements[i]==element)
			{
				removeAt(i);
				return;
			}
	}

	// where: 0 top, 1 bottom, 2 one step down, 3 one step up.
	public void reorder(MapFeature element,int where)
	{
		// Acts on the first occurrence only; it does nothing if the element is absent.
		for (int i=0;i<count;i++)
			if (elements[i]==element)
			{
				switch (where)
				{
				case 0:
					removeAt(i);
					add(element);
					break;
				case 1:
					removeAt(i);
					// Rebuilds the array with the element at index 0; e.g. 5 entries drop to 4 on
					// removal, so the new length is 5*3/2+4 = 11.
					MapFeature[] newElements=
						new MapFeature[((count+1)*3)/2+4];
					newElements[0]=element;
					if (count>0)
					{
						System.arraycopy(elements,0,newElements,0,0);
						System.arraycopy(elements,0,newElements,1,count);
					}
					elements=newElements;
					count++;
					break;
				case 2:
					// Swaps with the next entry, so the element is drawn one place later; nothing
					// happens if it is already last.
					if (i==count-1) break;
					elements[i]=elements[i+1];
					elements[i+1]=element;
					break;
				case 3:
					// Swaps with the previous entry; nothing happens if it is already first.
					if (i==0) break;
					elements[i]=elements[i-1];
					elements[i-1]=element;
					break;
				}
				break;
			}
	}

	/**
	 * Returns a new array of just the filled part; the features themselves are shared, not copied.
	 */
	public final MapFeature[] getElements()
	{
		MapFeature[] result=new MapFeature[count];
		System.arraycopy(elements,0,result,0,count);
		return result;
	}

	public void update(boolean forZoom,boolean forPan,
		MapComponent component) throws MapException2
	{
		super.update(forZoom,forPan,component);
	}

	public void draw(Graphics g)
	{
		if (!visibleNow) return;
		CoordinateTransformer transform=
			coordinateTransformer;
		double[] viewBounds=getViewBounds(),
			min=new double[2],max=new double[2];
		for (int i=0;i<count;i++)
		{
			MapFeature element=elements[i];
			element.getGeoBounds(min,max);
			if (max[0]>viewBounds[0]&&min[0]<viewBounds[2]&&
				max[1]>viewBounds[1]&&min[1]<viewBounds[3])
				element.draw(g,transform);
		}
	}

	// Rectangle encompassing all of the coordinates visible to the user,
	// widened by 20% of its size on each side to account for symbols that
	// might not fit entirely onscreen even though their anchor points do.
	protected final double[] getViewBounds()
	{
		CoordinateTransformer transform=coordinateTransformer;
		double[] viewBounds=new double[4];
		transform.getBounds(viewBounds);
		// E.g. view x 0..100 gives bufferX 20, so x becomes -20..120.
		double bufferX=(viewBounds[2]-viewBounds[0])*.2d,
			bufferY=(viewBounds[3]-viewBounds[1])*.2d;
		viewBounds[0]-=bufferX;
		viewBounds[1]-=bufferY;
		viewBounds[2]+=bufferX;
		viewBounds[3]+=bufferY;
		return viewBounds;
	}

	public final void add(MapFeature element)
	{
		int index=count;
		// Grows by half plus 4, e.g. 20 becomes 34; count is reassigned from the saved index below
		// because ensureCapacity overwrites it.
		if (count==elements.length) ensureCapacity(count*3/2+4,false);
		elements[index]=element;
		count=index+1;
	}

   /**
    * Reallocates when the group is empty or the capacity exceeds the array, copying min(count,
    * capacity) entries, and sets count to capacity in every case.
    */
   public final void ensureCapacity(int capacity,boolean exact)
   {
      if (count==0||capacity>elements.length)
      {
			MapFeature[] newElements=
				new MapFeature[capacity];
			if (count>0)
				System.arraycopy(elements,0,newElements,0,(capacity>count)?
					count:capacity);
			elements=newElements;
      }
      count=capacity;
   }

	private void removeAt(int index)
	{
		for (int i=index;i<count-1;i++) elements[i]=elements[i+1];
		count--;
	}

	public void pick(int xMin,int yMin,int xMax,int yMax,int limit,
		ObjectList objects)
	{
		if (!alwaysPickable)
		{
			if (!visibleNow) return;
			if (!pickable) return;
		}
		if (coordinateTransformer==null) return;
		int[] min={ xMin,yMin },max={ xMax,yMax };
		int picked=0;
		// Walks from the top of the draw order and stops after limit hits.
		for (int i=count-1;i>=0;i--)
		{
			MapFeature element=elements[i];
			if (element.intersects(min,max,coordinateTransformer))
			{
				objects.add(elements[i]);
				if (++picked>=limit) return;
			}
		}
	}

	public final boolean isReady()
	{
		// Reports the "background" config flag.
		return background;
	}
}
