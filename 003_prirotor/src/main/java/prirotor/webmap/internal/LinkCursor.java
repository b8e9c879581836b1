/*
 * Typed cursor pairing a connector source with a target object list; the public constructor
 * records kind 1 and the protected one, used by subclasses, kind 3.
 */
package prirotor.webmap.internal;

class LinkCursor extends TypedBase
{
    final ObjectList    target;
    
    final Connector      source;
    
    //  Constructors

    public LinkCursor(Connector source, Tile tile, PrimitiveTable pt, ObjectList target)
    { 
        super(tile, pt, (byte)1);
        this.source = source; this.target = target;
    }

    protected LinkCursor(Connector source, Tile tile, PrimitiveTable pt, ObjectList target, byte type)
    { 
        super(tile, pt, (byte)3);
        this.source = source; this.target = target;
    }
}
