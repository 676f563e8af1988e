/*
 * Holds a flow number per thread and turns it, with a fixed cluster tag, into a log prefix. Each
 * thread calls setUniqueFlowNo before getAttribute.
 */
package com.renronia.container;

public class UniqueFlowNoGetter {

	private static String cluster = "API";

	private static ThreadLocal<String> UNIQUEFLOWNO = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return "";
		}
	};
	
	private StringBuffer buffer = new StringBuffer();

	/**
	 * 获取日志标识
	 */
	public String getAttribute() {
		// The buffer is reused across calls, so the previous output must be cleared first.
		buffer.setLength(0);
		String uniqueFlowNo = UNIQUEFLOWNO.get();
		// With flow number "abc" the result is "[abc][API]"; when it is empty or null, only
		// "[API]".
		if (uniqueFlowNo != null && !uniqueFlowNo.equals("")) {
			buffer.append("[").append(uniqueFlowNo).append("]");
		}
		buffer.append("[").append(cluster).append("]");
		return buffer.toString();
	}

	public static String getUniqueFlowNo() {
		return UNIQUEFLOWNO.get();
	}

	public static void setUniqueFlowNo(String uniqueFlowNo) {
		UNIQUEFLOWNO.set(uniqueFlowNo);
	}

}
