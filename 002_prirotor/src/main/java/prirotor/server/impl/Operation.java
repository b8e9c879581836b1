package prirotor.server.impl;

public abstract class Operation {
	public abstract void apply(Rect rect, GeometrySink sink);
}
