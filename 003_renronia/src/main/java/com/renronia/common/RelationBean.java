/*
 * Maps one relation element to a service id and handler name; nodeToBean is package-private, is
 * used by ServiceRegistry.load, and leaves a missing attribute null.
 */
package com.renronia.common;

import org.dom4j.Element;

/**
 * api_relation.xml 中的一条关联：服务id（serviceid）对应的处理器名（handler）
 */
public class RelationBean {
	private String serviceId;
	private String handlerName;

	public String getServiceId() {
		return serviceId;
	}

	public String getHandlerName() {
		return handlerName;
	}

	static RelationBean nodeToBean(Element elem) {
		RelationBean bean = new RelationBean();
		bean.serviceId = elem.attributeValue("serviceid");
		bean.handlerName = elem.attributeValue("handler");
		return bean;
	}
}
