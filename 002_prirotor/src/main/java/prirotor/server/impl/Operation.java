/*
 * Declares apply, taking an Envelope2 and a GeometrySink, for subclasses to implement.
 */
package prirotor.server.impl;

public abstract class Operation {
	public abstract void apply(Envelope2 rect, GeometrySink sink);
}
