package prirotor.server.impl;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * A comparator which uses a locale-aware collator to provide the sort order.
 */
public final class CollatorComparator implements Serializable,
        Comparator<Object>
{
    /**
     * Performs a locale-aware string compare between the two items.
     *
     * @param item1
     * @param item2
     * @return negative if item1 before item2, positive if item1 after item2, zero if they are equal.
     */
    @SuppressWarnings( "null" )
    @Override
    public final int compare( final Object item1, final Object item2 )
    {
        // The items are compared by their toString text, using the default-locale collator fetched
        // on each call.
        if ( item1 != null && item2 != null )
        {
            final String string1 = item1.toString();
            final String string2 = item2.toString();
            final Collator coll = Collator.getInstance();
            return coll.compare( string1, string2 );
        }
        // Two nulls are equal. Otherwise a null sorts before any non-null item: compare(null, "a")
        // is -1 and compare("a", null) is 1.
        if ( item1 == item2 )
        {
            return 0;
        }
        return item1 == null ? -1 : 1;
    }
}
