/*
 * Mutable holder pairing a count, starting at one, with a renderer.
 */
package prirotor.server.impl;

public final class ValueSlot {
    public int count = 1;
    public ThickPolylineRenderer value = null; }
