/*
 * Builds a fixed character grid from the text body of a config node, and hands out that same grid
 * for every query. The constructor scans the non-blank lines twice: once to count them and check
 * that they all have the same trimmed length, then again to store each character as an index into
 * the grid's string table.
 */
package prirotor.server.impl;

import java.util.Map;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

public final class StaticTextSource extends BaseReader
{
    private TextAccessors accessors;


    public StaticTextSource(ConfigNode node, Map<String, Object> sourceMap) throws ConfigException2
    {
        super(node.getValue("name", "unnamed"), null);

        // The source is registered under its name before the text is parsed, so it is already in
        // the map if parsing throws.
        sourceMap.put(this.getName(), this);

        final String text = node.getContents();
        
        final String[] rows = text.split("\n");
        
        int rowCount = 0;
        int width = 0;
        
        for (int i = 0; i < rows.length; i++)
        {
            final String trimmed = rows[i].trim();
            
            if (trimmed.length() > 0)
            {
                rowCount++;

                // The first non-blank row sets the width, and each later row must match it; for
                // "ab", "  cd ", "xyz" the third row throws.
                if (width > 0 && trimmed.length() != width)
                {
                    throw new ConfigException2("All rows must have same length in StaticSource " + this.getName());
                }
                
                width = trimmed.length();
            }
        }
 
        final TextAccessors accessors = new TextAccessors(width, rowCount, null);
        final GeoUtils indexer = accessors.cache;
        // Rows are filled from the top index downward, so the first text line becomes row rowCount
        // - 1 and the last becomes row 0.
        int row = rowCount - 1;
        
        for (int i = 0; i < rows.length; i++)
        {
            final String row1 = rows[i];
            final String trimmed = row1.trim();
            
            if (trimmed.length() > 0)
            {
                for (int x = 0; x < width; x++)
                {
                    final char c = trimmed.charAt(x);
                    // Each character is added to the string table as a one-character string, and
                    // the returned index is cast to a byte for the cell.
                    final byte index = (byte) indexer.addString("" + c);
                    accessors.setCell(x, row, index);
                }

                row--;
            }
        }
        
        this.accessors = accessors;
    }


    @Override
    public final TextAccessors createAccessors(Envelope2 queriedArea, int viewWidth, int viewHeight, String name)
    {
        // The queried area, view size and name are ignored; every call returns the same grid built
        // in the constructor.
        return this.accessors;
    }
}
