/*
 * Draws line features from an iterator, using a width-aware stroking renderer for wide or
 * attribute-driven lines and plain Graphics.drawPolyline for one-pixel lines. Widths are scaled by
 * gridSize/256. Coordinate buffers are reused across features, and the render hints are restored
 * on each return path.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class PolylineLayer extends AbstractLineLayer
{
	private final PolylineRenderer painter=
		new PolylineRenderer();
	private int[] xBuffer=
		new int[200],
		yBuffer=new int[200];

	PolylineLayer(ConfigNode node,MapResources resources,
		boolean isSolid) throws RaveException,MapException,
		MapException2
	{ super(node,resources); }

	public final void paintFeatures
		(Graphics g,RaveIterator iterator) throws RaveException
	{
		// Every exit path below calls scope.restore().
		RenderHintScope scope=
			new RenderHintScope(g,updateScale());
		g.setPaintMode();
		// Fixed-point scaling by gridSize/256; e.g. a base width of 3 with gridSize 512 gives
		// 3*512>>8 = 6 pixels.
		int baseLineWidth=getBaseWidth(),
			lineWidth=(baseLineWidth*gridSize)>>8;
		g.setColor(getBaseColor());
		// Stroke with the painter when widths are attributed or lines are wider
		// than one pixel, unless simplified thin lines are requested.
		if (!(simplified&&thinLines)&&
			(widthAttributes.isDefined()||lineWidth>1))
		{
			painter.graphics=g;
			GeometrySink sink=
				iterator.createOutput();
			PointArray vertices=new PointArray();
			// Without width or color attributes, all lines share one width.
			if (!widthAttributes.isDefined()&&!colorAttributes.isDefined())
			{
				painter.setSize(lineWidth,lineWidth);
            // One width and one color are set once for every feature.
            while (iterator.fill(sink))
				{
					sink.fillPoints(vertices);
					transformPoints(vertices);
					int vertexCount=vertices.size();
					painter.strokePath(vertices,0,vertexCount);
				}
            scope.restore();
            return;
			}
         // Color and width are taken from each feature's attributes.
         while (iterator.fill(sink))
			{
				sink.fillPoints(vertices);
				transformPoints(vertices);
				g.setColor(getColor(sink));
				int width=getWidth(sink),
					scaledWidth=(width*gridSize)>>8;
				painter.setSize(scaledWidth,scaledWidth);
				int vertexCount=vertices.size();
				painter.strokePath(vertices,0,vertexCount);
			}
         scope.restore();
         return;
		}

		// One-pixel path; colors vary per feature only when color attributes are defined.
		GeometrySink sink=iterator.createOutput();
		PointArray vertices=new PointArray();
		if (colorAttributes.isDefined())
		{
         while (iterator.fill(sink))
			{
				sink.fillPoints(vertices);
				transformPoints(vertices);
				g.setColor(getColor(sink));
				int vertexCount=vertices.size();
				ensureBuffers(vertexCount);
				for (int i=0;i<vertexCount;i++)
				{
					xBuffer[i]=vertices.getX(i);
					yBuffer[i]=vertices.getY(i);
				}
				g.drawPolyline(xBuffer,yBuffer,vertexCount);
			}
		}
		else
		{
         while (iterator.fill(sink))
			{
				sink.fillPoints(vertices);
				transformPoints(vertices);
				int vertexCount=vertices.size();
				ensureBuffers(vertexCount);
				for (int i=0;i<vertexCount;i++)
				{
					xBuffer[i]=vertices.getX(i);
					yBuffer[i]=vertices.getY(i);
				}
				g.drawPolyline(xBuffer,yBuffer,vertexCount);
			}
		}
      scope.restore();
	}

	/**
	 * Both buffers are reallocated to exactly vertexCount when too small and never shrink; old
	 * contents need not survive because each feature refills them.
	 */
	private final void ensureBuffers(int vertexCount)
	{
		if (xBuffer.length<vertexCount)
		{
			xBuffer=new int[vertexCount];
			yBuffer=new int[vertexCount];
		}
	}
}
