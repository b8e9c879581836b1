/*
 * Growable string array: add stores at the old size after ensureCapacity, which reallocates and
 * copies the first size items when the array is too small or empty.
 */
package prirotor.server.impl;

public final class StringList
{
    String[] items;
    int      size = 0;
    
    StringList()
    {
    }
    
    public final void ensureCapacity(int minCapacity, boolean end)
    {
        if(size == 0 || minCapacity > items.length)
        {
            String newData[] = new String[minCapacity];
            
            if(size > 0)
               System.arraycopy(items, 0, newData, 0, size);

            items = newData;
        }
        
        size = minCapacity;
    }
    
    public final void add(String v)
    {
        int i = size;
        
        ensureCapacity(size * 3 / 2 + 4, false);
        
        items[i] = v;
        size = i+1;
    }
}
