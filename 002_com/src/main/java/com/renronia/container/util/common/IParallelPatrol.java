package com.renronia.container.util.common;

/**
 * Adds onPatrol with an offset. ParallelPatrol requires 0 <= offset < element.getTimeout().
 */
public interface IParallelPatrol extends IPatrol<TimeoutMarkable> {
	/**
	 * 
	 * @param element is kind of TimeoutMarkable
	 * @param intervals of the patrol per int tick
	 */
	void onPatrol(TimeoutMarkable element, int intervals);
}
