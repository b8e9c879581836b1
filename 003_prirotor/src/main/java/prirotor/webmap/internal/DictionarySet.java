/*
 * Holds three separate Hashtable-backed dictionaries created empty; the references are final but
 * their contents can change.
 */
package prirotor.webmap.internal;

/**
 * A class for containing three dictionaries.
 */
public final class DictionarySet {

    public final java.util.Dictionary first;
    public final java.util.Dictionary second;
    public final java.util.Dictionary third;

    public DictionarySet() {
        this.first = new java.util.Hashtable();
        this.second = new java.util.Hashtable();
        this.third = new java.util.Hashtable();
    }
}
