/*
 * Base class that keeps a single kind byte fixed at construction.
 */
package prirotor.webmap.internal;

class TypedBase
{
    final byte  kind;    
    //Constructors

    protected TypedBase(Tile tile, PrimitiveTable pt, byte kind)
    { 
        this.kind = kind; 
    }

}
