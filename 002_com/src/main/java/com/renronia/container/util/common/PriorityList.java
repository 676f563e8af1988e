/*
 * Keeps elements in ascending order in a growable array, ordering them with each element's own
 * compare method applied as e.compare(e, other). add finds the insertion slot with a binary
 * search, makes room by shifting later slots right, and grows the array when it is full. indexOf
 * binary-searches for an element that compares equal. Removal shifts later slots left and clears
 * the last one. get returns null rather than throwing for an index outside 0..size-1.
 */
package com.renronia.container.util.common;

import java.util.Comparator;
import java.util.Random;

/**
 * 
 * @param <E> 实现了{@link Comparator} 的泛型类
 * 功能描述: 从小到大排列的有优先级的顺序数据结构，内部采用数组，对{@link #add(Comparator)}
 * 输入数据进行二分查找插入，对{@link #indexOf(Comparator)}输入数据进行二分查找并判断
 */
public class PriorityList<E extends Comparator<? super E>> {
	
	/**
	 * The default capacity
	 */
	private static final int DEFAULT_CAPACITY = 16;
	
	/**
	 * Keep track of the size
	 */
	private int size = 0;

	/**
	 * How much capacity to increase each time 
	 */
	private int capacity;
	
	/**
	 * The internal data structure
	 */
	private Object[] array;
	
	/**
	 * Using default capacity
	 */
	public PriorityList(){
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Initialize 
	 */
	public PriorityList(int capacity){
		// The same value is the initial array length and the amount appendCapacity adds on each
		// growth.
		this.capacity = capacity;
		array = new Object[capacity];
	}
	
	/**
	 * Equal elements go after those already present because the search moves right on compare >=
	 * 0. For example, inserting 25 into [10, 20, 30] checks 20 first, sees that 25 is below the
	 * next value 30, and inserts at slot 2, giving [10, 20, 25, 30].
	 */
	public void add(E e){
		int index = prejudgeIndexOf(e);
		if(index != -1){
			add(index, e);
		}
	}
	
	/**
	 * The range check makes an out-of-range index return null instead of reaching stale or empty
	 * slots.
	 */
	public E get(int index){
		if(index >= 0 && index <= size - 1){
			return (E)array[index];
		}else{
			return null;
		}
	}
	
	public E remove(E e){
		int index = indexOf(e);
		if(index != -1){
			return remove(index);
		}else{
			return null;
		}
	}
	
	/**
	 * Every element after index moves one slot left, and the old last slot is set to null so the
	 * array no longer refers to the removed element.
	 */
	public E remove(int index){
		E element = get(index);
		if(element != null){
			while(index < size - 1){
				array[index] = array[index + 1];
				index ++;
			}
			array[size - 1] = null;
			size --;
		}
		return element;
	}
	
	/**
	 * @return the {@link #size}
	 */
	public int size(){
		return size;
	}
	
	/**
	 * 返回给定对象{@link #indexOf(Comparator)}在对应的位置，如果不存在则返回 -1
	 */
	public int indexOf(E e){
		// The search stops on the first probe whose compare result is 0. With duplicates, it can
		// return any of the equal elements, and equality means compare returns 0, not equals.
		int index = -1;
		int pre = 0, post = size, temp = 0;
		int pos = (pre + post) >> 1;
		while(pos >= 0 && pos <= size -1 && post > pre){
			if(e.compare(e, (E) array[pos]) > 0){
				if(post != pre + 1){//继续搜索
					pre = pos;
					temp = pre + post;
					pos = temp >> 1;
				}else{//查到了头
					pos = pre = post;
				}
			}else if(e.compare(e, (E) array[pos]) < 0){
				if(post != pre + 1){//继续搜索
					post = pos;
					temp = pre + post;
					pos = temp >> 1;
				}else{//查到了头
					pos = pre = post;
				}
			}else{//相等的元素在pos位置
				index = pos;
				break;
			}
		}
		return index;
	}
	
	/**
	 * 返回给定对象{@link #add(Comparator)}时正确的插入位置
	 */
	private int prejudgeIndexOf(E e){
		// With size 0, the loop never runs and slot 0 is returned. For 5 in [10, 20, 30], the
		// search probes 20 and then 10, narrows the range to an empty one at 0, and returns 0.
		int pre = 0, post = size, temp = 0;
		int pos = (pre + post) >> 1;
		while(post > pre){
			if(e.compare(e, (E) array[pos]) >= 0){
				if(pos < size - 1 && e.compare(e, (E) array[pos + 1]) >= 0){//继续往下搜索
					if(post != pre + 1){//继续搜索
						pre = pos;
						temp = pre + post;
						pos = temp >> 1;
					}else{//查到了头
						pos = pre = post;
					}
				}else{//小于下一个，或者已经是最后一个可以直接用了
					++ pos;
					break;
				}
			}else{//小于当前元素
				if(pos != 0 && e.compare(e, (E) array[pos - 1]) < 0){//往上搜索
					if(post != pre + 1){//继续搜索
						post = pos;
						temp = pre + post + 1;
						pos = temp >> 1;
					}else{//查到了头
						pos = post = pre;
					}
				}else{//大于上一个，或者已经是第一个可以直接用了
					break;
				}
			}
		}
		return pos;
	}
	
	/**
	 * 插入到给定位置
	 * @param index
	 * @param e
	 */
	private void add(int index, E e){
		// The array is full when its length equals size, so it must grow before the shift writes
		// to slot size.
		if(array.length <= size){//超出容量需要扩容
			appendCapacity();
		}
		//移位赋值
		for(int i = size; i > index; i --){
			array[i] = array[i - 1];
		}
		array[index] = e;
		++ size;
	}
	
	/**
	 * 扩大容量
	 */
	private void appendCapacity(){
		// The new length is size plus the growth step, so a default list grows from 16 slots to
		// 32.
		Object[] temp = new Object[size + capacity];
		System.arraycopy(array, 0, temp, 0, size);
		array = temp;
	}
	
	@Override
	public String toString(){
		// The output is the elements in stored order, separated by ", " and wrapped in brackets.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for(int i = 0; i < size; i ++){
			sb.append(array[i]);
			if(i != size - 1){
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	
	public static void main(String[] args){
		Random r = new Random();
		class CCC implements Comparator<CCC>{
			
			int i = 0;
			
			CCC(int i){
				this.i = i;
			}
			
			int get(){
				return i;
			}

			@Override
			public int compare(CCC o1, CCC o2) {
				return o1.get() < o2.get() ? -1 : (o1.get() == o2.get() ? 0 : 1);
			}
			
			@Override
			public String toString(){
				return new StringBuilder("i=").append(i).toString();
			}
		};
		
		PriorityList<CCC> list = new PriorityList<>();
		CCC seed = new CCC(30);
		list.add(seed);
		for(int i = 0; i < 10; i ++){
			int l = r.nextInt(100);
			list.add(new CCC(l));
		}
		System.out.println(list);
		// remove matches by compare, so if a random value is also 30, that element may be removed
		// instead of the seed object.
		list.remove(seed);
		System.out.println(list);
	}

}
