/*
 * Drives the private insert, indexOf and removeElement of SortedArrayList by reflection, passing
 * each one an Item as its Comparator argument.
 */
package com.renronia.container.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Comparator;

import org.junit.Test;

public class SortedArrayListTest {

	/**
	 * Item is both the element and its own Comparator, ordered by value, which is why it fits the
	 * Comparator parameter of the list's methods.
	 */
	static final class Item implements Comparator<Item> {
		private final int value;

		Item(int value) {
			this.value = value;
		}

		@Override
		public int compare(Item a, Item b) {
			return Integer.compare(a.value, b.value);
		}

		@Override
		public String toString() {
			return "i=" + value;
		}
	}

	/** the list's operations are private (its demo drives them): call them by name */
	private static Object call(SortedArrayList<Item> list, String name, Item item) throws Exception {
		// Each method is looked up by name with a single Comparator parameter, so the item passed
		// in serves both as the value and as the comparison.
		Method method = SortedArrayList.class.getDeclaredMethod(name, Comparator.class);
		method.setAccessible(true);
		return method.invoke(list, item);
	}

	@Test
	public void smallestElementIsFoundAndRemoved() throws Exception {
		SortedArrayList<Item> list = new SortedArrayList<Item>();
		Item smallest = new Item(10);
		call(list, "insert", new Item(30));
		// Items go in out of order (30, 10, 20), and toString must show them ascending.
		call(list, "insert", smallest);
		call(list, "insert", new Item(20));
		assertEquals("[i=10, i=20, i=30]", list.toString());

		// A new Item(10) finds index 0 by value, not by identity, while removeElement must return
		// the stored instance, which assertSame checks.
		assertEquals(0, call(list, "indexOf", new Item(10)));
		assertSame(smallest, call(list, "removeElement", new Item(10)));
		assertEquals("[i=20, i=30]", list.toString());
	}
}
