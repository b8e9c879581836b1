/*
 * Link cursor of kind 3 that also keeps a second object list, linkSource.
 */
package prirotor.webmap.internal;

final class LinkRefCursor extends LinkCursor
{
    final ObjectList linkSource;
    
    //  Constructors

    public LinkRefCursor(Connector source, Tile tile, PrimitiveTable pt, ObjectList target, ObjectList linkSource)
    { 
        super(source, tile, pt, target, (byte)3);
        this.linkSource = linkSource;
    }
}
