package prirotor.server.impl;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A controller used to determine access to the server.
 */
public final class BaseAccessController
{
    /**
     * Initializes a new instance of the class.
     */
    public BaseAccessController()
    {
        this.aliasRegistry = new AliasConfig();
    }

    /**
     * Initializes a new instance of the class.
     *
     * @param aliases     : The aliases which can be used by this controller.
     */
    public BaseAccessController( final AliasConfig aliases )
    {
        this.aliasRegistry = aliases;
    }

    /**
     * Determines the access state for the given alias and referer.
     *
     * @return 1 if the referer grants access, 3 if the alias has expired, otherwise 0.
     */
    public final int isAccessAllowed( final String alias, final String referer )
    {
        // The referer is checked before expiry, so an allowed referer returns 1 even when the
        // alias has expired.
        if ( isAllowedReferer( referer ) )
        {
            return 1;
        }

        if ( isExpiredAlias( alias ) )
        {
            return 3;
        }

        return 0;
    }

    /**
     * Checks whether the referer starts with an allowed prefix and is not one of the exempt pages.
     */
    private boolean isAllowedReferer( final String referer )
    {
        // Exempt pages are matched anywhere in the referer and win over the prefixes. A referer
        // ending in "accessTest.html" is refused even if it starts with an allowed prefix. A null
        // referer throws NullPointerException.
        for ( final String page : this.exemptPages )
        {
            if ( referer.contains( page ) )
            {
                return false;
            }
        }

        // With an empty prefix set, no referer is ever allowed.
        for ( final String prefix : this.allowedPrefixes )
        {
            if ( referer.indexOf( prefix ) == 0 )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the alias is known and has expired, while no other alias points to it.
     */
    private boolean isExpiredAlias( final String alias )
    {
        if ( alias == null )
        {
            return false;
        }

        final AliasEntry entry = this.aliasRegistry.aliases.get( alias );
        // Only known aliases can expire. An expire time equal to the current millisecond already
        // counts as expired.
        if ( entry == null || entry.getExpireDate().getTime() > System.currentTimeMillis() )
        {
            return false;
        }

        // An expired alias that another entry names as its target is still in use, so it is not
        // reported as expired.
        for ( final AliasEntry other : this.aliasRegistry.aliases.values() )
        {
            if ( other.aliasFor.equals( alias ) )
            {
                return false;
            }
        }

        return true;
    }
    
    /**
     * The configuration holding the aliases known to this controller.
     */
    public AliasConfig aliasRegistry;

    /**
     * The set of allowed url prefixes.
     */
    public final Set<String> allowedPrefixes = new HashSet<>();

    /**
     * The log for this class.
     */
    public static final Logger log = LogManager.getLogger( "prirotor.server.common.BaseAccessController" );

    private final String[] exemptPages =
    {
            "accessTest.html"
    };
}
