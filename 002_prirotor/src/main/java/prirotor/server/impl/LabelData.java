/*
 * Plain holder for a label's text, layer, rank, style, flags, size and owning GeoObject, all read
 * and written directly.
 */
package prirotor.server.impl;

import prirotor.GeoObject;

public class LabelData
{
    public String text;
    
    public short layer;
    public short rank;
    public short style;
    public short flags = 0;
    public boolean visible = false; /* Only valid after update command */

    public int width;
    public int height;
    
    public GeoObject geoObject;

} // class LabelData
