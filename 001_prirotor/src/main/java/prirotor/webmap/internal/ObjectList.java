/*
 * A growable array list of objects that also works as a stack through push, pop and peek. elements
 * is the public backing array and size counts the slots in use. removeAt, pop and shrinking resize
 * null the freed slots, so removed objects are not held. equals and hashCode look only at the
 * first size slots, comparing with equals and treating null as equal to null.
 */
package prirotor.webmap.internal;

public final class ObjectList {
	public Object[] elements;
	public int size;
	
	public ObjectList() {
		clear();
	}
	
	public ObjectList(final int size) {
		elements = new Object[size];
		this.size = 0;
	}
	
	public final void clear() {
		elements = new Object[0];
		size = 0;
	}
	
	/**
	 * Sets the logical size. A new array is made when growing past capacity, or when fit asks for
	 * an exact length; otherwise slots from size onward are nulled in place. Growing exposes null
	 * slots: size 2 resized to 5 leaves slots 2 to 4 null.
	 */
	public final void resize(final int size, final boolean fit) {
		if (size > elements.length || (fit && (size < elements.length))) {
			Object[] copy = new Object[size];
			
			if (this.size > 0) {
				int copyLength = size > this.size ? this.size : size;
				System.arraycopy(elements, 0, copy, 0, copyLength);
			}
			
			elements = copy;
		} else if (size < elements.length) {
			for (int i = size; i < elements.length; i++)
				elements[i] = null;
		}
		
		this.size = size;
	}
	
	/**
	 * Precondition: 0 <= position < size. Later elements shift left by one and the last slot is
	 * nulled.
	 */
	public final void removeAt(final int position) {
		for (int i = position; i < size - 1; i++)
			elements[i] = elements[i + 1];
		
		size--;
		elements[size] = null;
	}
	
	public final void remove(Object object) {
		int pos = indexOf(object);
		
		if (pos >= 0)
			removeAt(pos);
	}
	
	/**
	 * Null is matched by identity and other objects by equals; the first match is returned, or -1
	 * when none matches.
	 */
	private int indexOf(Object object) {
		if (object == null) {
			for (int i = 0; i < size; i++)
				if (elements[i] == null)
					return i;
			
		} else {
			for (int i = 0; i < size; i++)
				if (object.equals(elements[i]))
					return i;
		}
		
		return -1;
	}
	
	/**
	 * pop and peek need a non-empty list and act on the last element.
	 */
	public final Object pop() {
		size--;
		Object tmp = elements[size];
		elements[size] = null;
		return tmp;
	}
	
	public final Object peek() {
		return elements[size - 1];
	}
	
	public final void push(final Object element) {
		insert(size, element);
	}
	
	/**
	 * A full array grows to (size + 1) * 3 / 2 + 4 slots, so 10 elements get 20 slots. resize also
	 * overwrites size, which is why the old size is restored.
	 */
	public final void insert(final int position, final Object obj) {
		if (elements.length == size) {
			int capacity = size * 3 / 2 + 4;
			if (elements.length < capacity) {
				// Grow the array but keep the current size.
				int oldSize = size;
				resize((size + 1) * 3 / 2 + 4, false);
				size = oldSize;
			}
		}
		
		// Opens the slot by moving elements from position onward one place right; position must
		// lie in [0, size].
		if (size > 0)
			System.arraycopy(elements, position, elements, position + 1, size - position);
		
		elements[position] = obj;
		
		++size;
	}
	
	public final boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof ObjectList)) return false;
		ObjectList v = (ObjectList) o;
		if (size != v.size) return false;
		for (int i = 0; i < size; ++i) {
			Object a = elements[i],  b = v.elements[i];
			if (a == null) {
				if (b != null) return false;
			} else if (a != b && !a.equals(b))
				return false;
		}
		return true;
	}
	
	public final int hashCode() {
		int r = 1;
		for (int i = 0; i < size; ++i) {
			Object o = elements[i];
			r = 31 * r + (o == null ? 0 : o.hashCode());
		}
		return r;
	}
	
	public final boolean contains(Object a) {
		return indexOf(a) >= 0;
	}
}
