/*
 * A ClassTable2 initialized with its ClassObject when built; accept passes the table and the given
 * IntEncoder to the TableCompressor's encode.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.ClassObject;

public final class WritableClassTable
    extends ClassTable2
{
    boolean isData = true;

    public WritableClassTable(final ClassObject type) {
        init(type);
    }

    public final void accept(final IntEncoder encoder, final TableCompressor compressor) {
        compressor.encode(this, encoder);
    }

    static {
        Logger.get("prirotor.WritableClassTable");
    }
}
