/*
 * Wraps an object array with element-by-element equality, an XOR hash and a bracketed,
 * comma-separated string form. The array passed in is stored as given, so later changes to it show
 * through. Elements must be non-null, because equals, hashCode and toString call methods on each
 * one.
 */
package prirotor.server.impl;

public final class ValueArray {
	public static final ValueArray EMPTY = new ValueArray(new Object[0]);

	public final Object[] elements;

	public ValueArray(Object[] elements) {
		this.elements = elements;
	}

	public static ValueArray empty() {
		return EMPTY;
	}

	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof ValueArray))
			return false;
		ValueArray that = (ValueArray) other;
		if (elements.length != that.elements.length)
			return false;
		for (int i = 0; i < elements.length; i++) {
			if (!elements[i].equals(that.elements[i]))
				return false;
		}
		return true;
	}

	/**
	 * XOR ignores order, so [a, b] and [b, a] hash alike even though they are unequal. Equal
	 * arrays always hash alike, and a pair of equal elements cancels out, so [x, x] hashes to 31.
	 */
	@Override
	public final int hashCode() {
		int result = 31;
		for (int i = 0; i < elements.length; ++i) {
			result = result ^ elements[i].hashCode();
		}
		return result;
	}

	@Override
	public final String toString() {
		if (elements.length == 0)
			return "[]";

		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append(elements[0].toString());
		for (int i = 1; i < elements.length; ++i) {
			buffer.append(", ");
			buffer.append(elements[i].toString());
		}
		buffer.append("]");
		return buffer.toString();
	}
}
