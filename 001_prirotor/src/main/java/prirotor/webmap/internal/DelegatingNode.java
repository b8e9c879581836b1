/*
 * Wraps another Cursor2 and passes its queries through to it, and such nodes can be chained.
 * Closing walks down the chain, closing each nested delegating node and calling reset on the
 * innermost plain cursor.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public abstract class DelegatingNode extends Cursor2 {
	public Cursor2 inner;
	
	public DelegatingNode(Cursor2 i) {
		inner = i;
	}
	
	public void reset() {
		inner.reset();
	}
	
	public TypeDescriptor getClassInfo() {
		return inner.getClassInfo();
	}	
	
	public final int getLevel() {
		return inner.getLevel();
	}
	
	public final boolean hasData() {
		return inner.hasData();
	}	
	
	public final GeoDataset getDataset() {
		return inner.getDataset();
	}	
	
	public void close() throws RaveException {
		if(inner != null) {
			if(inner instanceof DelegatingNode)
				((DelegatingNode)inner).close();
			else inner.reset();
		}
	}

	@Override
	public final GeometryBuilder createBuilder() {
		return inner.createBuilder();
	}
	
	// follows the chain of delegating nodes down to the first non-delegating cursor
	public final Cursor2 innermost() {
		DelegatingNode last = null;
		// Returns null if some node's inner is null.
		for(DelegatingNode i = this; i != null; i = (DelegatingNode) (last = i).inner) {
			if(i.inner == null || !(i.inner instanceof DelegatingNode)) return i.inner;
		}
		return last.inner;
		}
	
	ObjectList getSource() {
		// The cast throws ClassCastException if the innermost cursor is not a TileCursor.
		TileCursor tc = (TileCursor)innermost();
		
		if(tc == null) return null;
		else return tc.tiles;
	}
}
