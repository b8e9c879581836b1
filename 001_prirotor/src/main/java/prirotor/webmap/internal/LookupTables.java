/*
 * Holds three separate public Hashtable instances that callers read and write directly, with no
 * logic of its own.
 */
package prirotor.webmap.internal;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Three hash tables.
 */
public final class LookupTables {
    public final Dictionary primaryTable = new Hashtable();

    public final Dictionary secondaryTable = new Hashtable();

    public final Dictionary tertiaryTable = new Hashtable();
}
