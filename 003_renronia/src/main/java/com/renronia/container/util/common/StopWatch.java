/*
 * Records wall-clock millisecond timestamps in start and stop, then formats their difference after
 * a caller's description.
 */
package com.renronia.container.util.common;

public final class StopWatch {
	private long startTime = -1;
	private long stopTime = -1;

	private void start() {
		this.startTime = System.currentTimeMillis();
	}

	private void stop() {
		this.stopTime = System.currentTimeMillis();
	}

	private String formatElapsed(String description) {
		// Both timestamps begin at -1, so the difference means something only after start and then
		// stop.
		return new StringBuilder().append(description).append("花费时间为: ").append(this.stopTime - this.startTime).append("毫秒").toString();
	}
}
