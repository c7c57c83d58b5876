/*
 * Keeps objects in a Vector. add appends at the end and poll takes from the front, so together
 * they give first-in, first-out order, while addFirst and insert put items ahead of others.
 */
package unnamed;

import java.util.Vector;

/**
 * A growable list of objects in insertion order.
 */
public final class ItemQueue {
	private Vector items = new Vector();

	public final void add(Object item) {
		items.addElement(item);
	}

	public final void addFirst(Object item) {
		items.insertElementAt(item, 0);
	}

	public final void insert(int index, Object item) {
		// index may be 0 to size(); any other value makes Vector throw.
		items.insertElementAt(item, index);
	}

	public final Object get(int index) {
		return items.elementAt(index);
	}

	public final int size() {
		return items.size();
	}

	public final void remove(int index) {
		items.removeElementAt(index);
	}

	/**
	 * Removes and returns the first item, or null when empty.
	 */
	public final Object poll() {
		if (items.isEmpty()) {
			return null;
		}
		Object first = items.elementAt(0);
		items.removeElementAt(0);
		return first;
	}

	public final void clear() {
		items.removeAllElements();
	}

	public final Object[] toArray() {
		// A new array of the current size, so changing it leaves the queue unchanged.
		Object[] array = new Object[items.size()];
		items.copyInto(array);
		return array;
	}
}
