/*
 * Process-wide singleton that, when first built with a root path, loads PoolManager configuration
 * from it, reads the instance id from core property esb.api.id, and initialises ProtocolManage
 * from conf/protocol.xml. Without a path, only ProtocolManage's default init runs. It also holds
 * context objects handed over by key; get removes each one, so it can be taken once. reload
 * re-runs both managers' loading.
 */
package com.renronia.container;

import com.renronia.common.PoolManager;
import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.config.ProtocolManage;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API DATA STORE.
 * 
 * 
 */
public class APIContainerManager {

	private static   APIContainerManager instance = null;

	private static Object lock = new Object();

	// Represents the unique id of instance of APIContainerManager
	private String instanceId;

	private ConcurrentHashMap<String ,IBaseContext> contextContainer = new ConcurrentHashMap<String , IBaseContext>();

	private String rootPath;

	/**
	 * 单例模式，获取APIContainerManager的唯一实例对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public static synchronized APIContainerManager getInstance(String rootpath)
			throws Exception {
		// Only the first call's path matters; later calls return the existing instance whatever
		// path they pass, so getInstance() before any path-taking call builds it without
		// configuration.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null)
					instance = new APIContainerManager(rootpath);
			}
		}
		return instance;
	}

	/**
	 * 单例模式，获取APIContainerManager的唯一实例对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public static APIContainerManager getInstance() throws Exception {
		return getInstance(null);
	}

	/**
	 * 构造方法
	 * 
	 * @param rootpath
	 * @throws Exception
	 */
	private APIContainerManager(String rootpath) throws Exception {

		// A null or empty path skips PoolManager entirely, leaving rootPath and instanceId null.
		if (rootpath != null && !rootpath.equals("")) {
			this.rootPath = rootpath;
			PoolManager.getInstance().init(rootpath);
			instanceId = PoolManager.getInstance().coreConfigs.getProperty("esb.api.id");
			ProtocolManage.getInstance().init(
					rootpath + File.separator + "conf" + File.separator
															+ "protocol.xml");
		} else {
			ProtocolManage.getInstance().init();
		}
	}

	/**
	 * 一起一会对象放入Map容器
	 * 
	 * @param key
	 * @param o
	 */
	public void put(String key, IBaseContext o) {
		contextContainer.put(key, o);
	}

	/**
	 * 通过上一对象Key获取一起会对象信息，并从容器中移除
	 * 
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		// Removes as it returns, so a second get for the same key yields null.
		return contextContainer.remove(key);
	}

	/**
	 * 获取InstanceId
	 * 
	 * @return
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * 重新加载配置文件
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void reload(String path) throws Exception {

		// An empty or null argument falls back to the path saved at construction.
		if (path == null || path.equals(""))
			path = rootPath;
		// 重新加载解析所需的格式化件
		PoolManager.getInstance().reload(path);
		// 重新读取instanceId
		instanceId = PoolManager.getInstance().coreConfigs
				.getProperty("esb.api.id");

		// 重新加载解析器
		ProtocolManage.getInstance().reload(
						path + File.separator + "conf" + File.separator
								+ "protocol.xml");
	}
}
