/*
 * Reads one handler element's id, size and servicename attributes into a bean.
 */
package com.renronia.bean;

import org.dom4j.Element;

/**
 * conf/api_handler.xml 中的一个处理器：
 * &lt;handler id="P1" size="4" servicename="实现 com.renronia.service.Service 的类"/&gt;。
 * size 是线程池大小，队列方式下也是 Disruptor 环的大小（须为 2 的幂）。
 */
public class HandlerBean {
    private String id;
    private String size;
    private String serviceName;

    public String getId() {
        return id;
    }

    public String getSize() {
        return size;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * A null element gives null rather than an empty bean. A missing attribute leaves its field
     * null, and size stays text for the caller to parse.
     */
    public static HandlerBean nodeToBean(Element ele){
        HandlerBean bean = null;
        if(ele != null){
            bean = new HandlerBean();
            bean.id = ele.attributeValue("id");
            bean.size = ele.attributeValue("size");
            bean.serviceName = ele.attributeValue("servicename");
        }
        return bean;
    }
}
