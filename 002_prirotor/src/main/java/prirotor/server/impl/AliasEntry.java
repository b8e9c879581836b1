package prirotor.server.impl;

import java.util.Date;

import prirotor.misc.ConfigNode;

/**
 * Details of an aliased service endpoint. 
 */
public final class AliasEntry
{

    /**
     * When expireDate is absent, the far-future date is used. toString treats that date as "never
     * expires" and omits the expiry text.
     */
    public AliasEntry( final ConfigNode node )
            throws ConfigException2
    {
        this.aliasFor = node.getValue( "aliasFor" );
        this.alias = node.getValue( "alias" );

        if ( node.hasValue( "expireDate" ) )
        {
            this.expireTime = HttpDates.parseHttpDate( node.getValue( "expireDate" ) ).getTime();
        }
        else
        {
            this.expireTime = HttpDates.farFutureDate().getTime();
        }
    }

    public AliasEntry( final String forName, final String alias, final Date expiryDate )
    {
        this.aliasFor = forName;
        this.alias = alias;
        // The expiry is kept as epoch milliseconds. A null expiryDate throws NullPointerException.
        this.expireTime = expiryDate.getTime();
    }

    public AliasEntry( final String forName, final String alias )
    {
        this.aliasFor = forName;
        this.alias = alias;
        this.expireTime = HttpDates.farFutureDate().getTime();
    }

    public final Date getExpireDate()
    {
        // A new Date is built on each call, so callers cannot change the stored time through the
        // returned object.
        return new Date( this.expireTime );
    }

    /**
     * The alternate name of the service endpoint.
     */
    public String alias;

    /**
     * The name of the actual service endpoint.
     */
    public String aliasFor;

    /**
     * The date when the alias will expire.
     */
    public long expireTime;

    /**
     * Generates a complete string for display.
     */
    @Override
    public final String toString()
    {
        String retVal = this.alias;
        // The expiry suffix is added only for a real expiry date. A far-future alias shows just
        // its name.
        if ( HttpDates.isFarFuture( getExpireDate() ) == false )
        {
            retVal += " / Expires: " + ExpiryPanel.formatDate( getExpireDate() );
        }
        return retVal;
    }
}
