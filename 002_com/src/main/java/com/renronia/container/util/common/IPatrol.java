/*
 * Accepts elements through onPatrol and passes them on to a settable marcher.
 */
package com.renronia.container.util.common;

public interface IPatrol<T> {
	/**
	 * 这里可以理解为排哨。
	 */
	
	void onPatrol(T element);
	
	void start();
	
	void stop();
	
	void setMarcher(IMarcher<T> marcher);
}
