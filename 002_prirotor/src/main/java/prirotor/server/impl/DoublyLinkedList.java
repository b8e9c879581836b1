package prirotor.server.impl;

import java.util.NoSuchElementException;

/**
 * Doubly-linked list implementation.
 *
 */
public final class DoublyLinkedList {
    /**
     * Dummy header.
     */
    public transient Node header = new Node(null, null, null);
    /**
     * The size of the list.
     */
    public transient int size = 0;

    /**
     * Constructs an empty list.
     */
    public DoublyLinkedList() {
        // Circular sentinel: an empty list has header pointing to itself both ways, so insert and
        // unlink need no null checks.
        header.next = header.prev = header;
    }

    public final void addLast(Object value) {
        insertBefore(value, this.header);
    }

    /**
     * Links a new node between entry.prev and entry; passing header appends at the end.
     */
    public final Node insertBefore(Object value, Node entry) {
        Node node;
        (node = new Node(value, entry, entry.prev)).prev.next = node;
        node.next.prev = node;
        this.size++;

        return node;
    }

    public final Object getFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException();
        }
        return this.header.next.value;
    }

    public final void clear() {
        this.header.next = this.header.prev = this.header;
        this.size = 0;
    }

    public final ListIter listIterator(int index) {
        return new ListIter(index);
    }

    /**
     * Unlinking the header would break the sentinel ring, so it is refused.
     */
    public final void unlink(Node l) {
        if (l == this.header) {
            throw new NoSuchElementException();
        } else {
            l.prev.next = l.next;
            l.next.prev = l.prev;
            this.size--;
        }
    }

    public final class ListIter {
        /**
         * Node holding the next element that should be returned by this iterator.
         */
        public Node next;

        /**
         * Node last returned by this iterator.
         */
        public Node previous;

        /**
         * Constructs a new iterator over the list.
         */
        public ListIter(Node next, Node previous) {
            this.next = next;
            this.previous = previous;
        }

        /**
         * Walks from whichever end is closer, so positioning costs at most size/2 steps. index ==
         * size gives an iterator at the end.
         */
        ListIter(int index) {
            if (index >= 0 && index <= DoublyLinkedList.this.size) {
                if (index < DoublyLinkedList.this.size >> 1) {
                    this.next = DoublyLinkedList.this.header.next; // front half of list, so start from the front
                    for (int i = 0; i < index; i++) {
                        this.previous = this.next;
                        this.next = this.next.next;
                    }
                } else {
                    // Starting at header and stepping prev size - index times lands next on the
                    // node at index.
                    this.next = DoublyLinkedList.this.header; // back half so start from behind

                    for (int i = DoublyLinkedList.this.size; i > index; i--) {
                        this.previous = this.next;
                        this.next = this.next.prev;
                    }
                }
            } else {
                throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + DoublyLinkedList.this.size);
            }
        }

        /**
         * Returns true if the end of the list hasn't been reached yet.
         */
        public final boolean hasNext() {
            return this.next != DoublyLinkedList.this.header;
        }

        /**
         * Returns the next value in the list.
         */
        public final Object next() {
            if (this.next == DoublyLinkedList.this.header) {
                throw new NoSuchElementException();
            } else {
                Object value = this.next.value;
                this.previous = this.next;
                this.next = this.next.next;
                return value;
            }
        }

        /**
         * Removes the node from which the value was last returned.
         */
        public final void remove() {
            // previous is null until next() has returned a value, and is not cleared after
            // removal, so calling remove twice unlinks the same node again.
            try {
                DoublyLinkedList.this.unlink(this.previous);
            } catch (NoSuchElementException e) {
                throw new IllegalStateException();
            }
        }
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
