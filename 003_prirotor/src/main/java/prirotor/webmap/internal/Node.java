/*
 * Doubly linked node holding one value, used by NodeList.
 */
package prirotor.webmap.internal;

public final class Node {
	public Object value;
	public Node prev, next;

	Node(Object val, Node p, Node n) {
		value = val;
		prev = p;
		next = n;
	}
}
