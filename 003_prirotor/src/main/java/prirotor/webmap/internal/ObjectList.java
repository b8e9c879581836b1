package prirotor.webmap.internal;

/**
 * A lightweight and efficient object list implementation that uses bulk
 * array copies.
 */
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

	/**
	 * Empties this container and releases a pointer to the array contained within.
	 */
	public final void clear() {
		elements = new Object[0];
		size = 0;
	}
	
	public final void resize(final int newSize, final boolean shrink) {
		
		// The array is reallocated when growing, or when shrinking is requested. Otherwise slots
		// past newSize are nulled so the objects they hold can be garbage collected.
		if (newSize > elements.length || (shrink && newSize < elements.length)) {
			
			// create a new array and copy all of the data over
			final Object[] newElements = new Object[newSize];
			if (!(size <= 0)) {
				// Only min(size, newSize) elements are copied.
				final int into = newSize > size ? size : newSize;
				System.arraycopy(elements, 0, newElements, 0, into);
			}
			elements = newElements;
			
		} else if (newSize < elements.length) {
			for (int i = newSize; i < elements.length; i ++) {
				elements[i] = null;
			}
		}
		// The size is always set to newSize, even when that grows it, and the new slots hold null.
		size = newSize;
	}

	/**
	 * Removes the element at the specified position in this list.
	 */
	public final void removeAt(final int index) {
		// There is no bounds check. An index outside 0 to size-1, or an empty list, corrupts size
		// or throws.
		for (int i = index; i < size - 1; i++)
			elements[i] = elements[i + 1];
		size--;
		elements[size] = null;
	}

	/**
	 * Removes the first occurrence of the specified element in this container.
	 * If the container does not contain the element, it is unchanged.
	 */
	public final void remove(final Object element) {
		int i;
		if ((i = indexOf(element)) >= 0)
			removeAt(i);
	}

	/**
	 * Finds the first position of the specified object in this container.
	 * If the container does not contain this object, then -1 is returned.
	 */
	private int indexOf(final Object o) {
		if (o == null) {
			for (int i = 0; i < size; i++)
				if (elements[i] == null)
					return i;
		} else {
			for (int i = 0; i < size; i++)
				if (o.equals(elements[i]))
					return i;
		}
		return -1;
	}

	/**
	 * Pops the top element of this stack.
	 */
	public final Object pop() {
		// On an empty list, pop and peek throw ArrayIndexOutOfBoundsException, and pop leaves size
		// at -1 when it does.
		size--;
		Object ret = elements[size];
		elements[size] = null;
		return ret;
	}

	/**
	 * Peeks at the top element of this stack.
	 */
	public final Object peek() {
		return elements[size - 1];
	}

	/**
	 * Appends the specified element to the end of the list
	 *
	 * @param element the element to add
	 */
	public final void add(final Object element) {
		insert(size, element);
	}

	/**
	 * Inserts the specified element at the specified position in this
	 * container.
	 *
	 * @param element the element to add
	 */
	public final void insert(final int index, final Object element) {
		// The array grows only when it is full. Example: size 4 resizes to (5 * 3) / 2 + 4 = 11.
		if (elements.length == size)
			// grow the array; resize() also sets the size, so it is restored afterwards
			if (elements.length < size * 3 / 2 + 4) {
				final int oldSize = size;
				resize((size + 1) * 3 / 2 + 4, false);
				size = oldSize;
			}
		// Elements from index onward are shifted one place up to make room.
		if (size > 0)
			System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = element;
		size++;
	}

	/**
	 * Returns true if the specified object is another ObjectList instance
	 * of the same size with the same objects in the same positions.
	 */
	public final boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ObjectList))
			return false;

		final ObjectList arrayList = (ObjectList) obj;
		if (this.size != arrayList.size)
			return false;

		for (int i = 0; i < this.size; i++) {
			final Object a = this.elements[i];
			final Object b = arrayList.elements[i];
			if (a == null) {
				if (b != null)
					return false;
			} else {
				// Elements are compared with equals, so equal but distinct objects compare equal.
				// This is consistent with the hashCode below.
				if (a != b && !a.equals(b))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns a hash-code for this container.
	 */
	public final int hashCode() {
		int hashCode = 1;
		for (int i = 0; i < size; i++) {
			Object elem = elements[i];
			hashCode = 31 * hashCode + (elem == null?0:elem.hashCode());
		}
		return hashCode;
	}

	/**
	 * Returns true if this container contains the specified object.
	 */
	public final boolean contains(final Object obj) {
		return indexOf(obj) >= 0;
	}

}
