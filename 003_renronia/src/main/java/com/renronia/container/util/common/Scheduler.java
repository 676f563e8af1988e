package com.renronia.container.util.common;

/**
 * Scheduler's interface
 */
public interface Scheduler extends Patrol<Expirable> {
	
	/**
	 * 将元素添加进队列中
	 * @param element
	 * @param batch
	 */
	public void addShifted(Expirable element, int batch);

}
