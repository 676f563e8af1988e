/*
 * Builds sequence strings made of a node identifier, a 14-digit timestamp and a 6-digit counter.
 * getInstance lazily creates the single shared instance. The constructor reads the identifier once
 * from three configuration properties and fails if all are empty. generate then advances the
 * counter under a lock, wrapping it after 999999.
 */
package com.renronia.container;

import com.renronia.common.PoolManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 序号生成器
 */
public class SequenceGenerator {

	static Log logger = LogFactory.getLog(SequenceGenerator.class);

	private static SequenceGenerator instance = null;

	/**
	 * 应用标识
	 */
	private String loop = "";

	/**
	 * 目前的序号
	 */
	private int seq;

	public static synchronized SequenceGenerator getInstance() {
		if (instance == null) {
			instance = new SequenceGenerator();
		}
		return instance;
	}

	// 格式化序号的 formater
	private DecimalFormat seqFormat = null;

	// 序号中的日期
	private SimpleDateFormat dateFormat = null;

	/**
	 * Constructor
	 */
	private SequenceGenerator() {
		
		this.loop = PoolManager.getInstance().coreConfigs
		.getProperty("esb.terminal.id", "");
		//应用ID和模块ID组合成应用标识
		this.loop += PoolManager.getInstance().coreConfigs
				.getProperty("esc.api.moduleId", "");
		//应用ID和模块ID和实例ID组合成应用标识
		this.loop += PoolManager.getInstance().coreConfigs
				.getProperty("esc.api.instanceId", "");
		
		this.loop = this.loop == null ? "" : this.loop;

		// An empty identifier aborts construction; the exception leaves instance null, so a later
		// getInstance call tries again.
		if (this.loop == null || "".equals(this.loop)) {
			logger.error("不能获取节点名称，序号生成器创建失败！");
			throw new RuntimeException("不能获取节点名称，序号生成器创建失败！");
		}

		// 从 1 开始
		this.seq = 1;

		// 准备 formater
		this.seqFormat = new DecimalFormat("000000"); // 6 位

		// 日期格式
		this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); // 14 位
	}

	/**
	 * 从 1 开始增加
	 * 
	 * @return 序号
	 */
	public String generate() {
		String result = "";
		int curseq = 0;
		// Locking on the class object keeps the counter update and the SimpleDateFormat call
		// together, as SimpleDateFormat is not thread-safe.
		synchronized (SequenceGenerator.class) {
			// After 999999 has been handed out, seq is 1000000, so it resets to 1 and the counter
			// stays six digits wide.
			if (this.seq > 999999) {
				this.seq = 1;
			}
			curseq = this.seq++;
			// For example, seq 42 gives identifier + timestamp + "000042".
			result = loop + this.dateFormat.format(new Date())
					+ this.seqFormat.format(curseq);
		}
		return result;
	}
}
