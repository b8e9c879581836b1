/*
 * Forwards iterator queries to an inner RaveIterator so that subclasses can filter its output.
 * Wrappers can nest, and unwrap and close walk the chain down to the innermost iterator that is
 * not a wrapper.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

//A filter iterator wrapping another iterator.
public abstract class DataWrapper extends RaveIterator {
	public RaveIterator inner;
	
	public DataWrapper(RaveIterator iter) {
		this.inner = iter;
	}

	@Override
	public void reset() {
		inner.reset();
	}
	
	@Override
	public Schema getClassRef() {
		return inner.getClassRef();
	}
	
	@Override
	public final int getLevel() {
		return inner.getLevel();
	}

	@Override
	public final boolean hasMore() {
		return inner.hasMore();
	}

	@Override
	public final GeoDataset getDataset() {
		return inner.getDataset();
	}
	
	/**
	 * Recurses through nested wrappers and resets only the innermost iterator; a null inner is
	 * ignored.
	 */
	public void close() throws RaveException {
		if (inner != null) {
			if (inner instanceof DataWrapper) {
				((DataWrapper)inner).close();
			}
			else {
				inner.reset();
			}
		}
	}
	
	@Override
	public final GeometrySink createOutput() {
		return inner.createOutput();
	}
	
	//Returns the innermost iterator below the chain of wrappers.
	public final RaveIterator unwrap() {
		DataWrapper temp;
		RaveIterator res = this;
		// Stops at the first inner that is not a DataWrapper, which may be null.
		while (res != null) {
			temp = (DataWrapper)res;
			if (temp.inner != null && temp.inner instanceof DataWrapper) {
				res = (DataWrapper)temp.inner;
			}
			else {
				res = temp.inner;
				break;
			}
		}
		return res;
	}
	
	final ObjectList getSource() {
		// Throws ClassCastException if the innermost iterator is not a RingIterator; a null one
		// yields null.
		RingIterator wapIo = (RingIterator)unwrap();
		
		if (wapIo==null) return null;
		else return wapIo.ringList;
	}
}
