/*
 * Reports debugging as switched off, because isEnabled returns false whatever the stored flag
 * holds.
 */
package prirotor.server.impl;

public final class DebugFlags
{
    @SuppressWarnings("unused")
    private static boolean enabled = false;

    public static boolean isEnabled()
    {
        return false;
    }
}
