/*
 * Reads one handler element into public fields; a missing or non-numeric size attribute throws
 * NumberFormatException, which aborts ServiceRegistry.load.
 */
package com.renronia.common;

import org.dom4j.Element;

/**
 * api_handler.xml 中的一个处理器：id、线程数/队列长度（size）、服务实现类（className）
 */
public class ServiceBean {
	public String id;
	public int size;
	public String className;

	static ServiceBean nodeToBean(Element elem) {
		ServiceBean bean = new ServiceBean();
		bean.id = elem.attributeValue("id");
		bean.size = Integer.parseInt(elem.attributeValue("size"));
		bean.className = elem.attributeValue("className");
		return bean;
	}
}
