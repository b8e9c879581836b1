/*
 * Walks a NodeList in the order its elements were added, following prev links from the node before
 * the header until it reaches the header again.
 */
package prirotor.webmap.internal;

import java.util.NoSuchElementException;

public final class NodeListIterator {
	public final NodeList list;
	public Node next, last;

	public NodeListIterator(NodeList list, Node next, Node last) {
		this.list = list;
		this.next = next;
		this.last = last;
	}

	NodeListIterator(NodeList list, int index) {
		this.list = list;
		if (index < 0 || index > list.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ list.size);
		}
		// Starts from the nearer end. Index 0 is header.prev, and each step from the header lowers
		// the index by one, so index size - 1 is header.next.
		if (index < (list.size >> 1)) {
			next = list.header.prev;
			for (int i = 0; i < index; i++) {
				last = next; next = next.prev;
			}
		} else {
			next = list.header;
			for (int i = list.size; i > index; i--) {
				last = next; next = next.next;
			}
		}
	}

	public final Object next() {
		if (next == list.header) {
			throw new NoSuchElementException();
		}
		Object value = next.value;
		last = next;
		next = next.prev;
		return value;
	}

	/**
	 * Removing the header is reported as IllegalStateException.
	 */
	public final void remove() {
		try {
			list.remove(last);
		} catch (NoSuchElementException e) {
			throw new IllegalStateException();
		}
	}
}
