/*
 * Writes tile polygons as XML into the configured directory (default "."), with one file per tile
 * extension. openWriter opens the file, each write call adds one CustomPolygon element, and close
 * must be called to flush the output.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import prirotor.misc.ConfigNode;

public final class XmlDirectoryExporter extends TileStore
{
	private final String directory;

	public XmlDirectoryExporter(ConfigNode geocoder)
	{
		this.directory = geocoder.getValue("directory", ".");
		File dir = new File(directory);
		// Creates only the last path level, and the result is ignored when the directory already
		// exists.
		dir.mkdir();
	}

	@Override
	public final TileWriter openWriter(String tileExtension)
	{
		try
		{
			return new XmlFileWriter(this.directory, tileExtension);
		}
		catch (FileNotFoundException e)
		{
			// Rethrown unchecked because openWriter declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	final class XmlFileWriter extends TileWriter
	{
		private final PrintWriter writer;

		public XmlFileWriter(String directory, String extension) throws FileNotFoundException
		{
			// For example, directory "out" and extension "t1" give out/t1.xml.
			writer = new PrintWriter(new FileOutputStream(directory + File.separatorChar + extension + ".xml"));
		}

		@Override
		public final void write(ArrayList<double[]> polygonsX, ArrayList<double[]> polygonsY, String name, String tileId)
		{
			writePolygon(polygonsX, polygonsY, 0, name, tileId);
		}

		private void writePolygon(ArrayList<double[]> polygonsX, ArrayList<double[]> polygonsY, int index, String name, String tileId)
		{
			double[] pointsX = polygonsX.get(index);
			double[] pointsY = polygonsY.get(index);
			writer.print("<CustomPolygon ");
			if (name != null)
				writer.print("name=\"" + XmlConfigWriter.escapeXml(name) + "\" ");
			if (tileId != null)
				writer.print("tileId=\"" + XmlConfigWriter.escapeXml(tileId) + "\" ");
			writer.print("posList=\"");
			// Points are printed as interleaved x and y values, so (1,2),(3,4) gives "1.0 2.0 3.0
			// 4.0 ". pointsY must be at least as long as pointsX.
			for (int i = 0; i < pointsX.length; i++)
			{
				writer.print(pointsX[i]);
				writer.print(' ');
				writer.print(pointsY[i]);
				writer.print(' ');
			}
			writer.println("\">");
			// Only the first ring recurses, so the other rings nest one level deep without a name
			// or tileId.
			if (index == 0)
				for (int i = 1; i < polygonsX.size(); i++)
					writePolygon(polygonsX, polygonsY, i, null, null);
			writer.println("</CustomPolygon>");
		}

		@Override
		public final void close()
		{
			writer.close();
		}
	}
}
