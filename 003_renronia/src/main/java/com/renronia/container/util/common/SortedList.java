/*
 * Keeps elements in ascending order in a growable array, where each element also acts as the
 * comparator, called as element.compare(element, other). An insert finds its place by binary
 * search and shifts later elements right. A removal finds an equal element the same way and shifts
 * the rest left. All list operations are private and are reached through runDemo, which fills a
 * list with random items and removes one.
 */
package com.renronia.container.util.common;

import java.util.Comparator;
import java.util.Random;

public final class SortedList<E extends Comparator<? super E>> {

	private static final int DEFAULT_CAPACITY = 16;
	private Object[] elements;
	private int count;
	/**
	 * Number of slots added on each grow, which is always 16.
	 */
	private int growth;

	private SortedList(int capacity) {
		this.count = 0;
		this.growth = DEFAULT_CAPACITY;
		this.elements = new Object[DEFAULT_CAPACITY];
	} 

	public SortedList() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * A duplicate goes after the equal elements already present: in [10, 20, 30], inserting 20
	 * finds 20 at the midpoint and 30 above it, so it lands at index 2. On an empty list the loop
	 * is skipped and index 0 is used.
	 */
	private void insertSorted(E element) {
		// binary search for the insertion point, then insert there
		int iLo  = 0;
		int iHi  = this.count;
		int iMid = (iLo+iHi) >> 1;
		while (iLo < iHi) {
			if (element.compare(element, (E) this.elements[iMid]) >= 0) {
				if (iMid < (this.count - 1) && element.compare(element, (E) this.elements[iMid + 1]) >= 0) {
					if (iHi == (iLo+1)) {
						iMid = iHi;
						iHi = iLo;
					} else {
						iLo = iMid;
						iMid = (iHi+iLo) >> 1;
					}
				} else {
					iMid = iMid + 1;
					break;
				}
			} else if (iMid != 0 && element.compare(element, (E) this.elements[iMid - 1]) < 0) {
				if (iHi == (iLo+1)) {
					iMid = iLo;
					iHi = iLo;
				} else {
					iHi = iMid;
					iMid = (iLo+iHi+1) >> 1;
				}
			} else {
				break;
			}
		}

		int iPos = iMid;
		if ((iPos) != -1) {
			insertAt(iPos, element);
		}
	}

	private E getAt(int iPos) {
		E result = null;
		if(iPos >= 0 && iPos <= (this.count-1)) {
			result = (E) this.elements[iPos];
		}
		return result;
	}

	/**
	 * Returns the removed element, or null when nothing compares equal. Among duplicates it
	 * removes whichever one the search hits first, not necessarily the first in order.
	 */
	private E removeElement(E element) {
		E result = null;

		int iPos = -1;
		int iLo  = 0;
		int iHi  = this.count;
		int iMid = (iLo+iHi) >> 1;
		while (iMid >= 0 && iMid <= (this.count-1) && iLo < iHi) {
			if (element.compare(element, (E) this.elements[iMid]) > 0) {
				if (iHi == (iLo+1)) {
					iLo = iHi;
					iHi = iLo;
				} else {
					iLo = iMid;
					iMid = (iHi+iLo) >> 1;
				}
			} else if (element.compare(element, (E) this.elements[iMid]) < 0) {
				if (iHi == (iLo+1)) {
					iHi = iLo;
					iLo = iLo;
				} else {
					iHi = iMid;
					iMid = (iLo+iHi) >> 1;
				}
			} else {
				iPos = iMid; 
				break;
			}
		}

		if ((iPos != -1)) {
			result = removeAt(iPos);
		}
		return result;
	}

	private E removeAt(int iPos) {
		E result = null;

		if(iPos >= 0 && iPos <= (this.count-1)) {
			result = (E) this.elements[iPos];
		}

		// Shifting left and nulling the vacated last slot keeps the array from holding a reference
		// to the removed element.
		if (result != null) {
			for (int i=iPos; i < this.count - 1; i++) {
				this.elements[i] = this.elements[i + 1];
			}

			this.elements[this.count - 1] = null;
			this.count--;
		}

		return result;
	}

	private int size()
	{
		return this.count;
	}

	/**
	 * Uses the same search as removeElement and returns -1 when nothing compares equal.
	 */
	private int indexOf(E element)
	{
		int iPos = -1;
		int iLo = 0;
		int iHi = this.count;
		int iMid = (iLo + iHi) >> 1;
		while (iMid >= 0 && iMid <= (this.count-1) && iLo < iHi) {
			if (element.compare(element, (E) this.elements[iMid]) > 0) {
				if (iHi == (iLo+1)) {
					iLo = iHi;
					iHi = iLo;
				} else {
					iLo = iMid;
					iMid = (iHi+iLo) >> 1;
				}
			} else if (element.compare(element, (E) this.elements[iMid]) < 0) {
				if (iHi == (iLo+1)) {
					iHi = iLo;
					iLo = iLo;
				} else {
					iHi = iMid;
					iMid = (iLo+iHi) >> 1;
				}
			} else {
				iPos = iMid; 
				break;
			}
		}

		return iPos;
	}

	/**
	 * Returns the index where insertSorted would place the element, without changing the list.
	 */
	private int findInsertPoint(E element)
	{
		int iLo = 0;
		int iHi = this.count;
		int iMid = (iLo + iHi) >> 1;
		while (iLo < iHi) {
			if (element.compare(element, (E) this.elements[iMid]) >= 0) {
				if (iMid < (this.count - 1) && element.compare(element, (E) this.elements[iMid + 1]) >= 0) {
					if (iHi == (iLo+1)) {
						iMid = iHi;
						iHi = iLo;
					} else {
						iLo = iMid;
						iMid = (iHi+iLo) >> 1;
					}
				} else {
					iMid = iMid + 1;
					break;
				}
			} else if (iMid != 0 && element.compare(element, (E) this.elements[iMid - 1]) < 0) {
				if (iHi == (iLo+1)) {
					iMid = iLo;
					iHi = iLo;
				} else {
					iHi = iMid;
					iMid = (iLo+iHi+1) >> 1;
				}
			} else {
				break;
			}
		}

		return iMid;
	}

	private void insertAt(int iPos, E element)
	{
		// When the array is full it grows first, so the shift below has a free slot at index
		// count.
		if (this.elements.length <= this.count)  {
			grow();
		}

		for (int i=this.count; i > iPos; i--) {
			elements[i] = elements[i - 1];
		}

		elements[iPos] = element;
		this.count++;
	}

	private void grow()
	{
		// Called only when count equals the array length, so 16 slots become 32, then 48.
		Object[] temp = new Object[this.count + this.growth];
		System.arraycopy(this.elements, 0, temp, 0, this.count);
		this.elements = temp;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");

		for(int i=0; i<count; i++) {
			sb.append(elements[i]);
			if(i != count-1) {
				sb.append(", ");
			}
		}

		sb.append("]");
		return sb.toString();
	}

	/**
	 * Builds Items ordered by their int value, inserts 30 and ten random values in [0, 100), and
	 * prints the list. It then removes an element comparing equal to 30 and prints again; that
	 * element may be a random 30 rather than the first item.
	 */
	private static void runDemo() {
		Random r = new Random();

		final class Item implements Comparator<Object> {
			private int i = 0;
			Item(int i) {
				this.i = i;
			}

			private int getValue() {
				return i;
			}

			private static int compareItems(Item item1, Item item2) {
				int result = 0;
				if(item1.i < item2.i) {
					result = -1;
				} else if(item1.i == item2.i) {
					result = 0;
				} else {
					result = 1;
				}
				return result;
			}

			public String toString() {
				return new StringBuilder().append("i=").append(this.i).toString();
			}

			public int compare(Object item1, Object item2) {
				int result = 0;

				Item itemT1 = (Item)item1;
				Item itemT2 = (Item)item2;

				if(itemT1.i < itemT2.i) {
					result = -1;
				} else if(itemT1.i == itemT2.i) {
					result = 0;
				} else {
					result = 1;
				}
				return result;
			}
		};

		SortedList<Item> list = new SortedList<Item>();

		Item test = null;
		list.insertSorted(test = new Item(30));

		int rnd = 0;
		for(int i=0; i<10; i++) {
			rnd = r.nextInt(100);
			list.insertSorted(new Item(rnd));
		}

		System.out.println(list);

		list.removeElement(test); 

		System.out.println(list);

	}
}
