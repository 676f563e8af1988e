/*
 * Receives elements through onMarch and processes them between start and stop.
 */
package com.renronia.container.util.common;

public interface IMarcher<T> {
	
	void onMarch(T element);
	
	void start();

	void stop();
}
