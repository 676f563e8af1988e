/*
 * Loads the server-side configuration, relations and handler definitions from a root directory,
 * then lazily builds and caches one worker per handler id. That worker is a fixed thread pool from
 * getExecutor or a started Disruptor from getDisruptor, each sized by the handler's size. The
 * caches are static and keyed by handler id, so a worker keeps its size even after load runs
 * again.
 */
package com.renronia.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.renronia.service.queue.RequestEvent;
import com.renronia.service.queue.ServiceEventHandler;

/**
 * 服务注册表：ESB Server 端的配置与处理器<br/>
 * &lt;root&gt;/conf/api_core.properties（UTF-8）：esb.server.handler（1 线程池，0 Disruptor 队列）、esb.api.id、
 * esb.terminal.id、esc.api.moduleId、esc.api.instanceId、esb.encoding（可选，空为 UTF-8）；
 * config 与 properties 是同一组配置。<br/>
 * &lt;root&gt;/conf/api_relation.xml：根元素下每个元素 serviceid="服务id" handler="处理器id"。<br/>
 * &lt;root&gt;/conf/api_handler.xml：根元素 / 分组元素 / 处理器元素 id="处理器id" size="线程数及队列长度（2 的幂）"
 * className="服务实现类（util.common.ServiceHandler，构造参数为请求报文 byte[]）"。
 */
public class ServiceRegistry {
	private static ServiceRegistry instance = null;

	public Properties config = new Properties();

	public Properties properties = config;

	/**
	 * Keyed by service id; a later relation with the same id replaces the earlier one.
	 */
	public Map<String, RelationBean> serviceMap = new ConcurrentHashMap<String, RelationBean>();

	private Map<String, ServiceBean> handlers = new ConcurrentHashMap<String, ServiceBean>();

	private static Map<String, ExecutorService> executors = new ConcurrentHashMap<String, ExecutorService>();

	private static Map<String, Disruptor<RequestEvent>> disruptors = new ConcurrentHashMap<String, Disruptor<RequestEvent>>();

	private ServiceRegistry() {
	}

	public static synchronized ServiceRegistry getInstance() {
		if (instance == null) {
			instance = new ServiceRegistry();
		}
		return instance;
	}

	public void load(String rootPath) throws IOException, DocumentException {
		String conf = rootPath + File.separator + "conf" + File.separator;
		Reader reader = new InputStreamReader(new FileInputStream(conf + "api_core.properties"), "UTF-8");
		try {
			// Clearing first makes a reload replace the settings, whereas the two maps only gain
			// or overwrite entries.
			config.clear();
			config.load(reader);
		} finally {
			reader.close();
		}
		for (Element elem : elements(readXml(conf + "api_relation.xml").getRootElement())) {
			RelationBean bean = RelationBean.nodeToBean(elem);
			serviceMap.put(bean.getServiceId(), bean);
		}
		// Handlers sit one level deeper than relations: each child of the root is a group whose
		// children are handler elements.
		for (Element group : elements(readXml(conf + "api_handler.xml").getRootElement())) {
			for (Element elem : elements(group)) {
				ServiceBean bean = ServiceBean.nodeToBean(elem);
				handlers.put(bean.id, bean);
			}
		}
	}

	public ServiceBean getServiceBean(String handlerId) {
		return handlers.get(handlerId);
	}

	public static synchronized ExecutorService getExecutor(String handlerId) {
		ExecutorService executor = executors.get(handlerId);
		if (executor == null) {
			// An unknown handler id makes getServiceBean return null, so creating the pool fails
			// with NullPointerException.
			executor = Executors.newFixedThreadPool(getInstance().getServiceBean(handlerId).size);
			executors.put(handlerId, executor);
		}
		return executor;
	}

	public static synchronized Disruptor<RequestEvent> getDisruptor(String handlerId) {
		Disruptor<RequestEvent> disruptor = disruptors.get(handlerId);
		if (disruptor == null) {
			// Disruptor needs a power-of-two ring size, e.g. size 4 works but 6 throws
			// IllegalArgumentException; MULTI allows several publishing threads.
			disruptor = new Disruptor<RequestEvent>(RequestEvent.FACTORY,
					getInstance().getServiceBean(handlerId).size, Executors.defaultThreadFactory(),
					ProducerType.MULTI, new BlockingWaitStrategy());
			// A single ServiceEventHandler consumes every event, and the Disruptor is started
			// before it is cached, so callers always get a running one.
			disruptor.handleEventsWith(new ServiceEventHandler());
			disruptor.start();
			disruptors.put(handlerId, disruptor);
		}
		return disruptor;
	}

	public static String getEncoding() {
		return getInstance().config.getProperty("esb.encoding", "");
	}

	private static Document readXml(String path) throws DocumentException {
		return new SAXReader().read(new File(path));
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Element parent) {
		return parent.elements();
	}
}
