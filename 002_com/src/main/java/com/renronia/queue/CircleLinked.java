/*
 * Links the given array's elements, in order, into a singly linked ring whose last node points
 * back to the first. next hands out elements one at a time and wraps around forever, so with three
 * elements the calls return the first, second, third, then the first again.
 */
package com.renronia.queue;

/**
 * 功能描述: 将给定数据首尾指向另一组同样的数据，形成一个尾首相连的数据结构，这个数据结构可以无限向后迭代
 * 
 * @param <T>
 */
public class CircleLinked<T> {

	private int size = 1; //存储的元素的的数量
	
	private Element<T> pointer = null; //执行当前使用的数据指针
	
	/**
	 * 构造器，
	 * @param array 传入的数据集合
	 */
	public CircleLinked(T[] array){
		// The array must hold at least one element, because otherwise temp stays null and closing
		// the ring throws a NullPointerException.
		this.size = array.length;
		Element<T> temp = null, header = null;
		for(T t : array){
			if(header == null){
				header = new Element<T>(t);
				temp = header;
			}else{
				Element<T> elem = new Element<T>(t);
				temp.setNext(elem);
				temp = elem;
			}
		}
		//首尾相连
		temp.setNext(header);
		//设置开始使用的指针
		pointer = header;
	}
	
	public int getSize(){
		return size;
	}
	
	/**
	 * 获取循环链表的下一个元素
	 */
	public T next(){
		// The current element is read before the pointer advances, so the first call returns
		// array[0].
		T t = pointer.object();
		pointer = pointer.next();
		return t;
	}
	
	/**
	 * 内部元素
	 * 
	 * @param <T>
	 */
	private class Element<T>{
		
		private Element<T> next = null;
		
		private T curr = null;
		
		Element(T curr){
			this.curr = curr;
		}
		
		public Element<T> next(){
			return next;
		}
		
		public void setNext(Element<T> next){
			this.next = next;
		}
		
		public T object(){
			return curr;
		}
	}
	
	public static void main(String[] args) {
		String[] strs = new String[]{"111", "222", "333"};
		CircleLinked<String> cl = new CircleLinked<String>(strs);
		System.out.println(new StringBuilder("Size=").append(cl.getSize()).toString());
		int count = 10;
		for(int i = 0; i < count; i ++){
			System.out.println(new StringBuilder("Round ").append(i).append(" = ").append(cl.next()).toString());
		}
	}

}
