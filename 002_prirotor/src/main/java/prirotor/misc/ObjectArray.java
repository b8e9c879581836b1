package prirotor.misc;

/**
 * <code>ObjectArray</code> is an extended array wrapper. The underlying
 * array may be larger than the number of valid objects.
 * <br><br>
 * <code>ObjectArray</code> can contain values that are <code>null</code>.
 * <br><br>
 * <code>ObjectArray</code> implements <code>equals()</code> and
 * <code>hashCode()</code>. The <code>hashCode</code> is computed from the
 * <code>hashCode()</code>s of the members and will thus varry with the
 * order of the values.
 */

public final class ObjectArray {

        /** The array. */
	private Object[] elements;

        /** The number of valid values in the array. */
	private int count;

        /** Creates an empty <code>ObjectArray</code>. */
	public ObjectArray(){
	    // Starts with capacity 0. The first add grows it to 5 via ensureCapacity.
	    clear();
	}
	
	/**
	 * Creates a new array.
	 *
	 * @param initial_size initial capacity
	 */
	public ObjectArray(int initial_size)
	{
		elements = new Object[initial_size];
		count = 0;
	}

        /**
	 * Creates an <code>ObjectArray</code> from the given 
         * <code>Object[]</code>. 
	 *
	 * @param initial_array the inital array, will be copied.
	 */
	public ObjectArray(Object[] initial_array)
	{
		// The input is copied, so later changes to the caller's array do not show here.
		count = initial_array.length;
		elements = new Object[count];
		System.arraycopy(initial_array, 0, elements, 0, count);
        }

        /** Creates a clone of the input array. */
        public ObjectArray(ObjectArray other)
        {
		count = other.count;
		// Only the valid elements are copied, so the new capacity equals the size.
		elements = new Object[count];
		System.arraycopy(other.elements, 0, elements, 0, count);
        }


        /**
	 * Empties the array. The underlying array is reallocated to have 0 
         * elements.
	 */
	public final void clear() {
            elements = new Object[0];
            count = 0;
        }


        /**
	 * Returns number of valid element positions of the array.
	 *
	 * @return number of valid elements
	 */
	public final int size()
	{
		return count;
	}


        /**
	 * Returns <code>true</code> if the number of valid element positions of 
	 * the array is <code>0</code>.
	 *
	 * @return true if array is empty.
	 */
	public final boolean isEmpty() {
	    if(count==0) return true;
	    return false;
        }


        /**
	 * Returns capacity of array.
	 *
	 * @return size of unterlying array
	 */
	public final int capacity() {
            return elements.length;
        }


        /**
	 * Sets the size of the array. The underlying array is only 
	 * reallocated when the size increases.
	 *
	 * @param new_size new size
	 * @see #setSize(int, boolean)
	 */
	public final void setSize(int new_size) {
            setSize(new_size, false);
        }
	

        /**
	 * Sets the size of the array. A new smaller size followed by a 
	 * following larger one will not end up in the size of the original 
	 * array (unless it is the same size).
	 *
	 * @param new_size new size
	 * @param exact_size true then array will always be allocated to the
	 * size given.
	 */
	public final void setSize(int new_size, boolean exact_size)
	{
		Object[] newArray;
		// The array is reallocated only to grow, or when an exact size differing from the capacity
		// is requested. Otherwise only count changes.
		if(new_size > elements.length ||
                    (exact_size && new_size!=elements.length)) {
                    newArray = new Object[new_size];
                    if(count > 0) {
                        // At most new_size valid elements are copied, so shrinking with exact_size
                        // drops the tail.
                        int min_size = (new_size > count) ? count : new_size;
                        System.arraycopy(elements, 0, 
                                newArray, 0, min_size);
                    }
                    elements = newArray;
		} else if(new_size < elements.length) {
                    // Slots beyond the new size are nulled so dropped objects are no longer
                    // referenced.
                    for(int i=new_size; i<elements.length; i++) {
                        elements[i] = null;
                    }
                }
		count = new_size;
	}


        /**
	 * Returns an element of the array.
	 *
	 * @param pos position of wanted element
	 * @return the element at position pos
	 */
	public final Object get(int pos) {
            return elements[pos];
        }


        /**
	 * Sets an element of the array.
	 *
	 * @param pos position
	 * @param value new value.
	 */
	public final void set(int pos, Object value) {
            elements[pos] = value;
    	}

        /**
	 * Removes an element from the array.
	 *
	 * @param pos position.
	 */
	public final void remove(int pos) {
		// Shifts later elements left by one. pos must be below count. The freed last slot is set
		// to null.
		for(int i=pos; i<count-1; i++)
			elements[i] = elements[i+1];
		count--;
		elements[count] = null;
    }

    /** Removes the first occurrence of the given element, if any. */
    public final void remove(Object element) {
		int pos;
                if((pos=indexOf(element))>=0) remove(pos);
    }

        /**
	 * Returns the position of the given element.
	 *
	 * @param key the element in question
	 * @return position of the element or -1.
	 */
	public final int indexOf(Object key)
	{
		if(key==null) {
			for(int i=0; i<count; i++){
				if(elements[i]==null) return i;
			}
		} else {
			for(int i=0; i<count; i++){
				if(key.equals(elements[i])) return i;
			}
		}
		return -1;
    }


        /**
	 * Removes and returns the last element of the array.
	 *
	 * @return removed last element
	 */
    public final Object removeLast() {
		// The array must not be empty. The vacated slot is nulled to release the reference.
		count--;
		Object ret = elements[count];
		elements[count] = null;
		return ret;
        }


        /**
	 * Returns the last element of the array.
	 *
	 * @return the last element of the array
	 */
	public final Object getLast()
	{
		return elements[count - 1];
	}


        /**
	 * Grows the underlying array if it is smaller than the given 
         * capacity. The size of the array is not changed.
	 *
	 * @param min_capacity minimum capacity of underlying array
	 */
	public final void ensureCapacity(int min_capacity)
	{
		if(elements.length >= min_capacity) return;

		// setSize also changes count, so it is saved and restored to keep the size unchanged. The
		// new capacity is the larger of min_capacity and (count+1)*3/2+4; for example, a count of
		// 10 gives at least 20.
		int c = count;
		setSize(Math.max(min_capacity, (count + 1) * 3 / 2 + 4));
		count = c;
    }


        /**
	 * Adds a new object as the last element of the array and increments size
	 * by 1.
	 *
	 * @param value new object
	 */
	public final void add(Object value) {
            add(count, value);
        }


        /**
	 * Adds a new object at a certain position. 
	 *
	 * @param pos position in array to add.
	 * @param value new object
	 */
	public final void add(int pos, Object value) {

		if(elements.length==count) {
		    // Grows only when full. For example, from empty this gives capacity 5, and from a full
		    // 5 it gives 13.
		    ensureCapacity(count*3/2 + 4);
                }

		// Opens a gap at pos by shifting pos..count-1 right. pos must be within 0..count.
		if(count>0) System.arraycopy(elements, pos, 
                    elements, pos+1, count-pos);
                elements[pos] = value;
		count++;
  	}


        /**
	 * Adds all elements in objectArray at the end. 
	 *
	 * @param objectArray elements to add
	 */
        public final void addAll(ObjectArray objectArray) {
            addAll(count, objectArray);
        }


        /**
	 * Adds all elements in objectArray.
	 *
	 * @param pos position to insert elements.
	 * @param objectArray elements to add
	 */
        public final void addAll(int pos, ObjectArray objectArray) {
	    // Always allocates a new array with headroom. For example, 4 existing plus 2 added gives
	    // capacity 13.
	    Object[] newArray = new Object[(count + objectArray.count) * 
                3 / 2 + 4];
            if(count>0) {
                System.arraycopy(elements, 0, newArray, 0, pos);
		System.arraycopy(elements, pos, newArray, 
                    pos+objectArray.count, count - pos);
            }
            System.arraycopy(objectArray.elements, 0, newArray, pos,
                objectArray.count);
            elements = newArray;
            count += objectArray.count;
        }


        /**
	 * Returns true if this object equals the given, that is the the given
         * object is a <code>ObjectArray</code> containing the same values in
         * the same order, compared with equals(Object).
	 */
        @Override
        public final boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof ObjectArray)) return false; 
            ObjectArray other = (ObjectArray) obj;
            if(other.count!=count) return false;
            for(int i=0; i<count; i++) {
                Object e1 = elements[i];
                Object e2 = other.elements[i];
                if (e1==null) {
                    if (e2!=null) return false;
                } else if(e1!=e2 && !e1.equals(e2)) {
                    return false;
                }
            }
            return true;
        }
        

        @Override
        public final int hashCode() {
            // Uses the java.util.List hash formula, so order changes the result and equal arrays
            // hash alike.
            int ret_code = 1;
            for(int i=0; i<count; i++) {
                Object e = elements[i];
                ret_code = 31*ret_code + (e==null ? 0 : e.hashCode());
            }
            return ret_code;
        }


        /** 
         * Returns <tt>true</tt> if this collection contains the specified 
         * element. More formally, returns <tt>true</tt> if and only if this 
         * collection contains at least one element <tt>e</tt> such that
         * <tt>(o==null ? e==null : o.equals(e))</tt>.
         *
         * @param o object to be checked for containment in this 
         *      ObjectArray.
         * @return <tt>true</tt> if this collection contains the specified 
         *      element
         */
        public final boolean contains(Object o) {
        	if(indexOf(o)>=0) return true;
        	return false;
        }


        /**
	 * Returns its underlying array, <code>Object[]</code>. As the method
         * gives access to the actual array without any copying <code>setSize</code>
         * <code>add</code> and other methods doing realloc should be called
         * before the array reference is obtained. The length of the underlying
         * array may be larger than the size of the <code>ObjectArray</code>.
	 *
	 * @return the underlying array.
	 */
	public final Object[] getArray()
	{
		// This is the live array, not a copy. Any later reallocation by add, addAll, setSize,
		// ensureCapacity or clear leaves the caller with a detached array.
		return elements;
    }


}
