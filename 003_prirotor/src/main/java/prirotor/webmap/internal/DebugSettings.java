package prirotor.webmap.internal;

import java.applet.Applet;

final class DebugSettings
{
    /**
     * Only the value "true", in any case, counts as on.
     */
    DebugSettings(Applet applet)
    {
        // Reads the draw time flag; the value is not kept.

        "true".equalsIgnoreCase(applet.getParameter(
            "debug.showDrawTime"));
    } // DebugSettings()
} // class DebugSettings
