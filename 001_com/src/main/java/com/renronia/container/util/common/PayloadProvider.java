/*
 * Service contract that takes request bytes and produces response bytes.
 */
package com.renronia.container.util.common;

/**
 * 服务处理类（按类名创建，需公有无参构造）：接收请求数据，给出应答数据
 */
public interface PayloadProvider {

	public void setRequest(byte[] request);

	public byte[] getResponseData();
}
