/*
 * Carries the service, pool and queue ids of one entry, set through the setters or read from a
 * dom4j XML element by nodeToBean.
 */
package com.renronia.bean;

import org.dom4j.Element;

public class RelationBean {
    private String serviceId;
    private String poolId;
    private String queueId;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }


    /**
     * Returns null for a null element; otherwise it reads the lowercase attributes serviceid,
     * poolid and queueid, and any absent attribute leaves its field null.
     */
    public static RelationBean nodeToBean(Element ele){
        RelationBean bean = null;
        if(ele != null){
            bean = new RelationBean();
            bean.setServiceId(ele.attributeValue("serviceid"));
            bean.setPoolId(ele.attributeValue("poolid"));
            bean.setQueueId(ele.attributeValue("queueid"));
        }
        return bean;
    }
}
