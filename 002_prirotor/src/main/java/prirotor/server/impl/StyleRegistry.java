/*
 * Looks up named colors, symbols and fonts in three public Hashtables that callers fill directly.
 * Each getter casts the stored value and returns null for a name that is not present.
 */
package prirotor.server.impl;

import java.util.Dictionary;
import java.util.Hashtable;

public final class StyleRegistry
{
    public final Dictionary colors = new Hashtable();
    public final Dictionary symbols = new Hashtable();
    public final Dictionary fonts = new Hashtable();
    
    
    public final NamedColor getColor(String name)
    {
        return (NamedColor) this.colors.get(name);
    }
    
    
    public final NamedSymbol getSymbol(String name)
    {
        return (NamedSymbol) this.symbols.get(name);
    }
    
    
    public final NamedFont getFont(String name)
    {
        return (NamedFont) this.fonts.get(name);
    }
}
