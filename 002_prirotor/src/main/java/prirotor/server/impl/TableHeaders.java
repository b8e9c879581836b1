/*
 * Builds a header table for a class with five ints: count, third, second, fourth and the creation
 * time in whole seconds since the epoch.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

public final class TableHeaders {

    static {
        com.mivalor.debug.Logger.get("prirotor.compiler.Dataset");
    }

    public static WritableClassTable createHeader(ClassObject classObject,
        int count, int second, int third, int fourth)
    {
        WritableClassTable table = new WritableClassTable(classObject);
        table.setCountAll(5);
        int[] values = (int[])table.values[0];
        values[0] = count;
        // Slot 1 takes third and slot 2 takes second, the reverse of the parameter order.
        values[1] = third;
        values[2] = second;
        values[3] = fourth;
        // Creation time in seconds
        values[4] = (int)(System.currentTimeMillis()/(long)1000);
        return table;
    }
}
