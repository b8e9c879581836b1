/*
 * Circular doubly linked list with a sentinel header. The empty list is the header linked to
 * itself, and size counts the nodes besides the header.
 */
package prirotor.webmap.internal;

import java.util.NoSuchElementException;

public final class NodeList {
	public transient Node header = new Node(null, null, null);
	public transient int size = 0;

	public NodeList() {
		header.prev = header.next = header;
	}

	public final void add(Object e) {
		insertBefore(e, header);
	}

	public final NodeListIterator listIterator(int i) {
		return new NodeListIterator(this, i);
	}

	/**
	 * Links the new node directly after n, so add places each new element right after the header.
	 */
	public final Node insertBefore(Object e, Node n) {
		Node newNode = new Node(e, n, n.next);
		newNode.next.prev = newNode;
		newNode.prev.next = newNode;
		size++;
		return newNode;
	}

	public final void remove(Node n) {
		if (n == header) {
			throw new NoSuchElementException();
		}
		n.next.prev = n.prev;
		n.prev.next = n.next;
		size--;
	}
}
