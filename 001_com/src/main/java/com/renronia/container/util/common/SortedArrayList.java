package com.renronia.container.util.common;

import java.security.SecureRandom;
import java.util.Comparator;

/**
 * <p>Title: SortedArrayList.java</p>
 * <p>Description: 容器的顺序线性表</p>
 */
public final class SortedArrayList<E extends Comparator<? super E>> {
	/** 初始化容量 */
	private static final int DEFAULT_CAPACITY = 16;

	/** 线性表元素数目 */
	private int size = 0;

	/** 线性表增长step */
	private int growthStep = DEFAULT_CAPACITY;

	/** 线性表元素数组 */
	private Object elements[] = new Object[DEFAULT_CAPACITY];

	/**
	 * 构造方法
	 */
	public SortedArrayList() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * 构造方法
	 *
	 * @param initCapacity 初始化容量
	 */
	private SortedArrayList(int initCapacity) {
	}

	/**
	 * 将元素 e 加入表中
	 *
	 * @param e 要加入的元素
	 */
	private void insert(E e) {
		// 求插入点
		int position = findInsertPosition(e);

		if ( position != -1 ) {
			// 调用插入方法
			insertAt(position, e);
		}
	}

	/**
	 * 返回 index 处的元素，当 index 不在范围 [0 .. size-1] 中时，方法返回 null
	 *
	 * @param index 元素下标
	 *
	 * @return 指定下标索引处的数据元素
	 */
	private E get(int index) {
		E returnObject = null;

		//判断是否越界
		if ( index >= 0 && index <= size - 1 ) {
			returnObject = (E) elements[index];
		}

		return returnObject;
	}

	/**
	 * 将 e 从表中删除，删除成功，方法返回 e，否则，返回 null
	 *
	 * @param e 要删除的元素
	 *
	 * @return 要删除的元素，删除成功，方法返回 e，否则，返回 null
	 */
	private E removeElement(E e) {
		int position = -1;
		E returnObject = null;
		int l = 0;
		int r = size;
		int m = (l + r) >> 1;

		// 二分查找与 e 相等的元素
		while ((m >= 0) && (m <= size - 1) && (l < r)) {
			// Stops at the first element found equal to e, so with duplicates any one of them may
			// be removed, not necessarily e itself.
			if ( e.compare(e, (E) elements[m]) > 0 ) {
				if ( r == l + 1 ) {
					m = r;
					r = l;
				} else {
					l = m;
					m = (l + r) >> 1;
				}
			} else if ( e.compare(e, (E) elements[m]) >= 0 ) {
				r = l;
				position = m;
			} else {
				if ( r == l + 1 ) {
					m = l;
					r = l;
				} else {
					r = m;
					m = (l + r) >> 1;
				}
			}
		}

		//判断是否存在该数据，不存在返回空对象
		if ( position != -1 ) {
			if ( position >= 0 && position <= size - 1 ) {
				returnObject = (E) elements[position];
			}

			if ( returnObject == null ) {
				return returnObject;
			}

			//删除数据
			for (int i = position; i < size - 1; i++) {
				elements[i] = elements[i + 1];
			}

			// Clearing the vacated slot keeps the array from holding a reference to the removed
			// element.
			elements[size - 1] = null; // clean for gc
			size--;
		}

		return returnObject;
	}

	/**
	 * 将 index 处的元素从表中删除，删除成功，方法返回 index 处的元素，否则，返回 null
	 *
	 * @param index 要删除的元素
	 *
	 * @return 要删除的元素，删除成功，方法返回 e，否则，返回 null
	 */
	private E removeAt(int index) {
		E returnObject = null;

		// 判断是否越界
		if ( index >= 0 && index <= size - 1 ) {
			returnObject = (E) elements[index];
		}

		// 判断是否存在该数据，不存在返回空对象
		if ( returnObject == null ) {
			return returnObject;
		}

		// 删除数据
		for (int i = index; i < size - 1; i++) {
			elements[i] = elements[i + 1];
		}

		elements[size - 1] = null; // clean for gc
		size--;

		return returnObject;
	}

	/**
	 * 返回线性表的元素数目
	 *
	 * @return 线性表的元素数目
	 */
	private int size() {
		return size;
	}

	/**
	 * 返回与 e 相等的元素的下标，如果没有与 e 相等的元素，方法返回 -1
	 *
	 * @param e 与返回的元素相等元素
	 * @return 下标号
	 */
	private int indexOf(E e) {
		int position = -1;
		int l = 0;
		int r = size;
		int m = (l + r) >> 1;

		// 二分查找与 e 相等的元素
		while ((m >= 0) && (m <= size - 1) && (l < r)) {
			// Returns the index of whichever equal element the search reaches first. With
			// duplicates that need not be the first or last one.
			if ( e.compare(e, (E) elements[m]) > 0 ) {
				if ( r == l + 1 ) {
					m = r;
					r = l;
				} else {
					l = m;
					m = (l + r) >> 1;
				}
			} else if ( e.compare(e, (E) elements[m]) >= 0 ) {
				r = l;
				position = m;
			} else {
				if ( r == l + 1 ) {
					m = l;
					r = l;
				} else {
					r = m;
					m = (l + r) >> 1;
				}
			}
		}

		return position;
	}

	/**
	 * 按二分法查找 e 的应插入到线性表的位置
	 *
	 * @param e 待插入元素
	 *
	 * @return 应插入的位置
	 */
	private int findInsertPosition(E e) {
		// Returns the slot after the last element comparing equal to e, so equal elements stay in
		// insertion order, and an empty list gives 0. For example, [10, 20, 20, 30] with 20 gives
		// 3.
		int l = 0;
		int r = size;
		int m = (l + r) >> 1;

		// Each element is compared through e itself, since E is its own comparator. Setting r = l
		// is what ends the loop once the slot is known.
		while (l < r) {
			if ( e.compare(e, (E) elements[m]) >= 0 ) {
				if ( (m < size - 1) && (e.compare(e, (E) elements[m + 1]) >= 0) ) {
					if ( r == l + 1 ) {
						m = r;
						r = l;
					} else {
						l = m;
						m = (l + r) >> 1;
					}
				} else {
					// 插入到 m 之后
					m = m + 1;
					r = l;
				}
			} else {
				if ( (m == 0) || (e.compare(e, (E) elements[m - 1]) >= 0) ) {
					r = l;
				} else {
					if ( r == l + 1 ) {
						m = l;
						r = l;
					} else {
						r = m;
						m = (l + r + 1) >> 1;
					}
				}
			}
		}

		return m;
	}

	/**
	 * 调用插入方法
	 *
	 * @param index 插入点
	 * @param e 待插入元素
	 */
	private void insertAt(int index, E e) {
		// A full array grows by growthStep slots, for example from 16 to 32.
		if ( elements.length <= size ) {
			// 数组扩容
			Object temp[] = new Object[size + growthStep];
			System.arraycopy(elements, 0, temp, 0, size);
			elements = temp;
		}

		// index: 插入点；size: 最后一个元素之后空闲空间的起始地址
		for (int i = size; i > index; i--) {
			elements[i] = elements[i - 1];
		}

		elements[index] = e;
		size++;
	}

	/**
	 * 数组扩容
	 */
	private void grow() {
		// 数组扩容
		Object temp[] = new Object[size + growthStep];
		System.arraycopy(elements, 0, temp, 0, size);
		elements = temp;
	}

	/**
	 * 返回信息
	 *
	 * @return 描述线性表节点信息字符串
	 */
	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();

		// 通过循环将节点信息连接
		buffer.append("[");

		for (int i = 0; i < size; i++) {
			buffer.append(elements[i]);

			if ( i != size - 1 ) {
				buffer.append(", ");
			}
		}

		buffer.append("]");

		return buffer.toString();
	}

	// 演示：插入随机元素后删除一个元素
	private static void runDemo() {
		SecureRandom secureRandom = new SecureRandom();

		final class Item implements Comparator<Object> {
			private int value = 0;

			Item(int i) {
				value = i;
			}

			private int getValue() {
				return value;
			}

			private static int compareItems(final Item a, final Item b) {
				if ( a.value < b.value ) {
					return -1;
				} else if ( a.value == b.value ) {
					return 0;
				} else {
					return 1;
				}
			}

			@Override
			public final String toString() {
				return "i=" + value;
			}

			@Override
			public final int compare(final Object a, final Object b) {
				// Both arguments are cast to Item, so comparing with any other type throws
				// ClassCastException.
				if ( ((Item) a).value < ((Item) b).value ) {
					return -1;
				} else if ( ((Item) a).value == ((Item) b).value ) {
					return 0;
				} else {
					return 1;
				}
			}
		}

		int i = 0;
		SortedArrayList<Item> sl = new SortedArrayList<Item>();
		Item item = new Item(30);
		sl.insert(item);

		for (i = 0; i < 10; i++) {
			int j = secureRandom.nextInt(100);
			Item t = new Item(j);
			sl.insert(t);
		}

		System.out.println(sl);
		// Removes an element comparing equal to 30, which may be another Item drawn with value 30
		// rather than item itself.
		sl.removeElement(item);
		System.out.println(sl);
	}
}
