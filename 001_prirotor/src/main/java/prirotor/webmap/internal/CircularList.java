package prirotor.webmap.internal;

import java.util.NoSuchElementException;

/**
 * This class implements a doubly-linked list using a circular list that holds a
 * reference to a header entry, rather than using first and last references.
 */
public final class CircularList {
	/**
	 * The header is a sentinel node that holds no value; an empty list is the header linked to
	 * itself.
	 */
	public transient Node header = new Node(null, null, null);
	public transient int size = 0;

	/** Constructs an empty circular list. */
	public CircularList() {
		header.next = header.prev = header;
	}

	/**
	 * Appends the object to the end of the list.
	 */
	public final void addLast(Object obj) {
		insertBefore(obj, header);
	}

	/**
	 * Returns a list iterator at the given zero-based position.
	 */
	public final ListIter listIterator(int index) {
		return new ListIter(index);
	}

	/**
	 * An iterator over this list that tracks the next node and the last node
	 * returned.
	 */
	public final class ListIter {
		public Node nextNode;
		public Node lastNode;

		public ListIter(Node next, Node last) {
			nextNode = next;
			lastNode = last;
		}

		/**
		 * Walks from whichever end is nearer to the index, so at most size/2 steps are taken.
		 */
		ListIter(int index) {
			if (index < 0 || index > size)
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
						+ size);
			// For index 3 of size 10, the walk goes forward three nodes from header.next.
			if (index < (size >> 1)) {
				Node n = header.next;
				for (int i = 0; i < index; i++) {
					lastNode = n;
					n = n.next;
				}
				nextNode = n;
				lastNode = header;
			}
			else {
				// Walking backward from the header, nextNode ends up as the node at the index;
				// when index equals size it stays the header.
				Node n = header;
				for (int i = size; i > index; i--) {
					lastNode = n;
					n = n.prev;
				}
				nextNode = n;
				lastNode = header;
			}
		}

		/**
		 * Removes the last element seen from the underlying list.
		 */
		public final void remove() {
			// The header node stands for "nothing returned yet", so calling remove before next
			// gives IllegalStateException.
			try {
				removeNode(lastNode);
			}
			catch (NoSuchElementException e) {
				throw new IllegalStateException();
			}
		}

		/**
		 * Returns the object after the iterator position, and advances.
		 */
		public final Object next() {
			// Reaching the header means the whole list has been traversed.
			if (nextNode == header)
				throw new NoSuchElementException();
			Object val = nextNode.value;
			lastNode = nextNode;
			nextNode = nextNode.next;
			return val;
		}

	}

	public final Node insertBefore(Object obj, Node n) {
		Node newNode;
		(newNode = new Node(obj, n, n.prev)).prev.next = newNode;
		newNode.next.prev = newNode;
		size++;
		return newNode;
	}

	/**
	 * The removed node keeps its own links and is not checked for list membership, so removing the
	 * same node twice corrupts size.
	 */
	public final void removeNode(Node n) {
		if (n == header)
			throw new NoSuchElementException();
		n.prev.next = n.next;
		n.next.prev = n.prev;
		size--;
	}

	public static final class Node {
		public Object value;

		public Node next;

		public Node prev;

		Node(Object value, Node next, Node prev) {
			this.value = value;
			this.next = next;
			this.prev = prev;
		}
	}

}
