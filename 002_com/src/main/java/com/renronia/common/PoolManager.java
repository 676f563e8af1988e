/*
 * Loads three configuration sources from an install path's conf directory: core properties into
 * coreConfigs, relation XML into relationConfigs keyed by service id, and handler XML into
 * handlerConfigs keyed by handler id. Handler entries then drive fixed thread pools and Disruptor
 * queues, each created on first request per handler id and cached in static maps. getDisruptor
 * runs each queue on the pool of the same id. reload shuts down and clears both maps under the
 * shared lock, then re-runs init. init must have loaded handlerConfigs before any pool or queue is
 * requested, because both read its size value.
 */
package com.renronia.common;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.renronia.bean.HandlerBean;
import com.renronia.bean.RelationBean;
import com.renronia.service.queue.QueueEvent;
import com.renronia.service.queue.QueueEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PoolManager {
	private static Log log = LogFactory.getLog(PoolManager.class);

	private final String terminalEncoding = "UTF-8";

	public Properties coreConfigs = new Properties(); // 初始化核心配置文件属性

	public Map<String, RelationBean> relationConfigs = null;// 关联配置文件

	/**
	 * Stays null until initHandler parses a handler file, and is then replaced as a whole map
	 * rather than merged.
	 */
	public Map<String, HandlerBean> handlerConfigs = null;

	
	/**
	 * Keyed by handler id; static, so every caller shares the same pools until reload clears them.
	 */
	public static Map<String, ExecutorService> poolMap = new ConcurrentHashMap<String, ExecutorService>();
	
	/**
	 * One Disruptor per handler id, each running its consumer on the executor stored under the
	 * same id in poolMap.
	 */
	public static Map<String, Disruptor<QueueEvent>> queueMap=new ConcurrentHashMap<String, Disruptor<QueueEvent>>();

	public static final String HANDLER_POOL = "1";
	public static final String HANDLER_QUEUE = "0";
	
	private PoolManager() {

	}

	private static PoolManager instance = null;

	/**
	 * Guards singleton creation and the whole of reload, and getLock hands it out as well.
	 */
	private static Object lock = new Object();

	public static PoolManager getInstance() {

		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new PoolManager();
				}
			}
		}
		return instance;
	}

	/**
	 * shutdown lets tasks already submitted finish but refuses new ones; clearing the maps makes
	 * the next getExecutorService or getDisruptor build fresh objects from the reloaded handler
	 * sizes.
	 */
	public void reload(String path) {
		synchronized (lock) {
			Iterator<String> it = poolMap.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();
				ExecutorService pool = poolMap.get(key);

				pool.shutdown();

			}

			poolMap.clear();
			
			for (String key : queueMap.keySet()) {
				Disruptor<QueueEvent> pool = queueMap.get(key);
				pool.shutdown();
			}
			queueMap.clear();
			// 初始化
			init(path);
		}
	}

	/**
	 * String.valueOf turns a null path into "null"; for "/opt/api" on Unix the core file is
	 * "/opt/api/conf/api_core.properties". Each loader logs its own failure, so the later files
	 * still load when an earlier one fails.
	 */
	public void init(String installPath) {

		String coreConfRoot = new StringBuilder(String.valueOf(installPath))
				.append(File.separatorChar).append("conf/api_core.properties")
				.toString();

		String relationConfRoot = new StringBuilder(String.valueOf(installPath)).append(
				File.separatorChar).append("conf/api_relation.xml").toString();

		String handlerConfRoot = new StringBuilder(String.valueOf(installPath)).append(
				File.separatorChar).append("conf/api_handler.xml").toString();

		/** core configs */
		updateCore(coreConfRoot);

		initRelation(relationConfRoot);

		initHandler(handlerConfRoot);

	}

	/**
	 * Class-level synchronization keeps two callers from building two pools for the same handler;
	 * the put also re-stores an existing pool unchanged.
	 */
	public static synchronized ExecutorService getExecutorService(String serviceHandler) {
		ExecutorService currentExecutor = poolMap.get(serviceHandler);

		if (currentExecutor == null) {
			currentExecutor = getExecutor(serviceHandler);
		}
		poolMap.put(serviceHandler, currentExecutor);
		return currentExecutor;
	}
	
	private static ExecutorService getExecutor(String serviceHandler) {
		
	
		// The size string must parse as an int, e.g. "8" gives eight threads; otherwise
		// NumberFormatException propagates to the caller.
		int pool_size = Integer.parseInt(PoolManager.getInstance()
					.getHandler(serviceHandler).getSize());
	
		return Executors.newFixedThreadPool(pool_size);

	}

 

	public String getService(String serviceHandler) {
		
		return getHandler(serviceHandler).getServiceName();
		
	}
	
	/**
	 * Shares the class monitor with getExecutorService, so the nested call re-enters it. The
	 * handler's single size value sets both the pool's thread count and the ring buffer size.
	 */
	public static synchronized  Disruptor getDisruptor(String serviceHandler) {
		
		Disruptor<QueueEvent> disruptor = queueMap.get(serviceHandler);
		
		if(disruptor==null){
			HandlerBean handlerBean = PoolManager.getInstance().handlerConfigs
			.get(serviceHandler);
                       disruptor = initDisruptor(handlerBean.getSize(),
			       PoolManager.getExecutorService(serviceHandler));
		
		}
		
		queueMap.put(serviceHandler, disruptor);
		return disruptor;
			
	}
	
	public static Disruptor<QueueEvent> initDisruptor(String bufferSize,
			ExecutorService executorService
			) {
		
		
	// Disruptor requires the buffer size to be a power of two. SINGLE means only one thread may
	// publish at a time, and BlockingWaitStrategy makes the consumer wait on a lock while the
	// buffer is empty.
	Disruptor<QueueEvent> disruptor = new Disruptor(QueueEvent.EVENT_FACTORY, Integer.valueOf(bufferSize),executorService,ProducerType.SINGLE,new BlockingWaitStrategy());
	
	disruptor.handleEventsWith(new QueueEventHandler());
		
		// Started before returning, so callers can publish right away; the one QueueEventHandler
		// occupies one thread of the executor.
		disruptor.start();
		
		return disruptor;

}

	public String getTerminalEncoding() {
		return terminalEncoding;
	}

	public static Object getLock() {
		return lock;
	}

	public void updateCore(String coreConfRoot) {

		// A fresh Properties object is used, so a missing file leaves coreConfigs empty rather
		// than holding the previous values; the error is logged as fatal and not rethrown.
		coreConfigs = new Properties();

		try {
			loadProperties(coreConfigs, coreConfRoot);
		} catch (IOException e) {

			log.fatal("can't load config files" + coreConfRoot, e);
		}
	}

	public void initRelation(String relationConfRoot) {
		File file = new File(relationConfRoot);
		// If the file is absent, not named .xml, or fails to parse, relationConfigs keeps its
		// previous value, which is null before the first successful load.
		if (file.exists() && file.getName().endsWith(".xml")) {
			SAXReader reader = new SAXReader();
			Document doc;
			try {
				doc = reader.read(file);
				Element root = doc.getRootElement();
				// relation的element集合
				@SuppressWarnings("unchecked")
				List<Element> list = root.elements();
				if (list != null) {
					// Filled completely before being assigned, so readers see either the old map
					// or the complete new one; for a duplicate serviceId the later element wins.
					Map<String, RelationBean> tmp = new ConcurrentHashMap<String, RelationBean>();
					for (Element elem : list) {
						RelationBean bean = RelationBean.nodeToBean(elem);
						tmp.put(bean.getServiceId(), bean);
					}
					relationConfigs = tmp;

				}
			} catch (DocumentException e) {
				if (log.isErrorEnabled())
					log.error("load relation configs failed!");
			}
		}

	}

	public static void loadProperties(Properties properties, String fileName)
			throws IOException {
		loadProperties(properties, fileName, "UTF-8");
	}

	public static void loadProperties(Properties properties, String fileName,
			String encoding) throws IOException {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(fileName),
					encoding);
			properties.load(reader);
		} finally {
			if (reader != null) {
				try {
					// A close failure is only logged, so an exception from load still reaches the
					// caller.
					reader.close();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	public void initHandler(String handlerConfRoot) {
		File file = new File(handlerConfRoot);
		if (file.exists() && file.getName().endsWith(".xml")) {
			SAXReader reader = new SAXReader();
			Document doc;
			try {
				doc = reader.read(file);
				Element root = doc.getRootElement();
				@SuppressWarnings("unchecked")
				List<Element> list = root.elements();
				if (list != null) {
					Map<String, HandlerBean> tmp = new ConcurrentHashMap<String, HandlerBean>();
					for (Element elem : list) {

					
						@SuppressWarnings("unchecked")
						List<Element> pools = elem.elements(); 
						if (pools != null) {
							for (Element element : pools) {
								HandlerBean bean = HandlerBean.nodeToBean(element);
								// Ids that repeat across groups overwrite each other, and the last
								// one parsed wins.
								tmp.put(bean.getId(), bean);

							}
						}
					}
					handlerConfigs=tmp;
				}
			} catch (DocumentException e) {
				if (log.isErrorEnabled())
					log.error("load handler configs failed!");
			}
		}
	}

	public RelationBean getRelation(String key) {
		// Returns null for an unknown key; calling this before any relation file has loaded throws
		// NullPointerException.
		return relationConfigs.get(key);
	}

	public HandlerBean getHandler(String key) {
		return handlerConfigs.get(key);
	}

}
