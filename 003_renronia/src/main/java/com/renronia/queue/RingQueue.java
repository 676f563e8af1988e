/*
 * Cycles through a fixed set of items without end: the constructor links one node per array
 * element in array order and joins the last node back to the first, and next returns the head's
 * value and then moves head one node on. Calls to next therefore repeat the items in their
 * original order. The static byte-array helpers below work on their own and do not touch the ring.
 */
package com.renronia.queue;

import com.renronia.container.util.common.ByteUtil;

/**
 * Ring Queue - list with self-referencing
 * @param <T> The item type.
 */
public class RingQueue<T> {
	
	/**
	 * Set to items.length by the array constructor; next never reads it, so it only feeds getSize.
	 */
	private int size = 1;
	
	private Node<T> head = null;
	
	/**
	 * Create a Ring Queue with given array items
	 * @param items The target items which saved in the ring queue
	 */
	public RingQueue(T[] items) {
		// Needs at least one item: with an empty array the loop never runs, current stays null and
		// the setNext call after the loop throws NullPointerException.
		size = items.length;
		Node<T> current = null;
		Node<T> first = null;
		Node<T> node = null;
		for (T item : items) {
			// The first pass creates the first node; each later pass appends a node after current
			// and moves current onto it, so {"111","222","333"} becomes 111 -> 222 -> 333.
			if (first != null) {
				node = new Node<T>(item);
				current.setNext(node);
				current = node;
			} else {
				first = new Node<T>(item);
				current = first;
			}
		}
		// Closes the ring by linking the last node back to the first (333 -> 111 above); without
		// this, next would return the last item and then fail on a null head.
		current.setNext(first);
		head = first;
	}
	
	/**
	 * Get size of the queue 
	 * @return The queue size
	 */
	private int getSize() {
		return size;
	}
	
	/**
	 * Get next object of queue.
	 * @return Next object of queue.
	 */
	public final T next() {
		T result = head.getValue();
		// Advancing after reading means three items give 111, 222, 333, then 111 again on the
		// fourth call.
		head = head.getNext();
		return result;
	}
	
	/**
	 * Internal node class.
	 * @param <T> The node type.
	 */
	final class Node<T> {
		private Node<T> next = null;
		private T value = null;
		
		Node(T value) {
			this.value = value;
		}
		
		public final Node<T> getNext() {
			return next;
		}

		public final void setNext(Node<T> next) {
			this.next = next;
		}

		public final T getValue() {
			return value;
		}

	}
	
	/**
	 * With three items, it prints Size=3 and then ten rounds that wrap every three calls, so
	 * rounds 0, 3, 6 and 9 all print 111.
	 */
	private static void runDemo() {
		String[] strs = {"111", "222", "333"};
		RingQueue<String> queue = new RingQueue<String>(strs);
		System.out.println("Size=" + queue.getSize());
		for (int i = 0; i < 10; i ++) {
			System.out.println("Round " + i + " = " + queue.next());
		}
	}

	/**
	 * Create an empty ring queue.
	 */
	public RingQueue() {
	}
    
	/**
	 * Two nulls count as equal and one null never does; otherwise the arrays must match in length
	 * and in every byte.
	 */
	private static boolean bytesEqual(byte[] b1, byte[] b2) {
        if (b1 == null) {
            if (b2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            if (b2 == null) {
                return false;
            } else {
                if (b1.length != b2.length) {
                    return false;
                } else {
                    for (int i = 0; i < b1.length; i ++) {
                        if (b1[i] != b2[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
    }   
    
    /**
     * Returns a new array with the same bytes, so changes to the result leave the input alone;
     * null stays null.
     */
    private static byte[] copyBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] result = new byte[bytes.length];
        System.arraycopy(bytes, 0, result, 0, result.length);
        return result;
    }
    
    /**
     * A null or empty input gives only the bytes ByteUtil builds for length 0; otherwise those
     * length bytes come first and the data follows.
     */
    private static byte[] prefixLength(byte[] bytes, int maxLengthDigit) {
        boolean emptyflag = bytes == null || bytes.length == 0;
        int length = emptyflag ? 0 : bytes.length;
        byte[] lengthBytes = ByteUtil.toLengthBytes(length, maxLengthDigit);
        if (emptyflag) {
            return lengthBytes;
        }
        byte[] result = new byte[lengthBytes.length + bytes.length];
        System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
        System.arraycopy(bytes, 0, result, lengthBytes.length, bytes.length);
        return result;
    }
    
    /**
     * When either side is null or empty, the other array itself is returned, not a copy; only when
     * both are null or empty is a new empty array made.
     */
    private static byte[] concatBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == null || bytes1.length == 0) {
            return bytes2 == null ? new byte[0] : bytes2;
        }
        if (bytes2 == null || bytes2.length == 0) {
            return bytes1;
        }
        byte[] result = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, result, 0, bytes1.length);
        System.arraycopy(bytes2, 0, result, bytes1.length, bytes2.length);
        return result;
    }

	
}
