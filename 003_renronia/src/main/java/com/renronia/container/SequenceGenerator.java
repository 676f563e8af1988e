/*
 * Builds sequence strings by joining a node identifier, the current time to the second as
 * yyyyMMddHHmmss, and a six-digit counter. One lazily created instance reads the node identifier
 * once at construction by concatenating three registry properties. Construction throws if all
 * three are empty. The counter then cycles from 1 to 999999 under a class-wide lock.
 */
package com.renronia.container;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.renronia.common.ServiceRegistry;

/**
 * 全局序列号生成器
 */
public class SequenceGenerator {
	/**
	 * 日志输出
	 */
	private static Log log = LogFactory.getLog(SequenceGenerator.class);

	private static SequenceGenerator instance = null;

	/**
	 * 服务节点标识符
	 */
	private String nodeId = "";

	/**
	 * Next counter value to hand out; it starts at 1 and is reset to 1 once it passes 999999, so
	 * it always fits the six-digit format.
	 */
	private int counter;

	private static synchronized SequenceGenerator getInstance() {
		if (instance == null) {
			instance = new SequenceGenerator();
		}
		return instance;
	}

	private DecimalFormat seqFormat = null;

	private SimpleDateFormat dateFormat = null;

	private SequenceGenerator() {
		nodeId = ServiceRegistry.getInstance().properties
				.getProperty("esb.terminal.id", "");
		nodeId = nodeId
				+ ServiceRegistry.getInstance().properties
						.getProperty("esc.api.moduleId", "");
		nodeId = nodeId
				+ ServiceRegistry.getInstance().properties
						.getProperty("esc.api.instanceId", "");
		nodeId = nodeId == null ? "" : nodeId;

		if (nodeId == null || "".equals(nodeId)) {
			String msg = "不能获取节点名称，序号生成器创建失败！";
			log.error(msg);
			throw new RuntimeException(msg);
		}

		this.counter = 1;
		this.seqFormat = new DecimalFormat("000000"); // 6位序号
		this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	}

	private synchronized String nextSequence() {
		int curseq;

		synchronized (SequenceGenerator.class) {
			if (this.counter > 999999) {
				this.counter = 1;
			}
			// The post-increment keeps the current value, so a counter of 42 yields "000042" and
			// leaves 43 for the next call.
			curseq = this.counter++;
		}
		String sequence = nodeId + this.dateFormat.format(new Date())
				+ this.seqFormat.format(curseq);

		return sequence;
	}
}
