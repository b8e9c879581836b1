package prirotor.webmap.internal;

/**
 * Communicates the version of the implementation.
 */
public final class Version
{
    /**
     * Textual representation of the version.
     */
    public static final String VERSION = "PriroTor_JavaSE_" +
        Database.getMajorVersion() + "." + Database.getMinorVersion() + "." +
        Database.getRevision() + "." + Database.getBuild();
    
    /**
     * Returns its argument unchanged.
     */
    public static int identity(int i)
    {
        return i;
    }
}
