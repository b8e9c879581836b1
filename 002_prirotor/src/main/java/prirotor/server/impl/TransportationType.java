/*
 * Reads one transportation type from configuration: its name, whether it follows the direction of
 * travel, a speed limit and the access mappers for each direction.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.misc.ConfigNode;

public final class TransportationType
{
    String name;
    AttributeMapper accessFwd;
    AttributeMapper accessRev;
    AttributeMapper access;
    boolean obeyDirTravel = true;
    int maxSpeed = 9999;

    @SuppressWarnings("unused")
    private int index;
    @SuppressWarnings("unused")
    final ConfigNode config;

    public TransportationType(final ConfigNode config, final int index, final ClassObject co)
            throws Exception
    {
        this.index = index;
        this.config = config;
        this.name = config.getValue("name");
        this.obeyDirTravel = config.getValue("obeyDirTravel", this.obeyDirTravel);
        // Divides by 3.6 and rounds half up, turning km/h into m/s: 130 gives 36, and the default
        // 9999 gives 2778.
        this.maxSpeed = (int) ((config.getValue("maxSpeed", this.maxSpeed) / 3.6) + 0.5);

        final ConfigNode access = config.getSubNode("access");

        // A shared access node serves both directions through one mapper; otherwise accessFwd and
        // accessRev are read separately.
        if (access == null) {
            this.accessFwd = new AttributeMapper(config.getSubNode("accessFwd"), co);
            this.accessRev = new AttributeMapper(config.getSubNode("accessRev"), co);
        }
        else {
            this.accessFwd = new AttributeMapper(access, co);
            this.accessRev = this.accessFwd;
        }
    }
}
