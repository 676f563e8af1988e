package com.renronia.container.util.common;

/**
 * A timeout element that has the universe attribute of time length, and this
 * kind of element should be registered to the {@link IParallelPatrol#onPatrol(TimeoutMarkable)} 
 * method for further processing by the {@link IMarcher} which is implemented by user.
 */
public interface TimeoutMarkable {

	/**
	 * Set {@code timeout value}
	 * @param timeout
	 */
	void setTimeout(int timeout);
	
	/**
	 * Get {@code timeout value}
	 * @return timeout
	 */
	int getTimeout();
	
}
