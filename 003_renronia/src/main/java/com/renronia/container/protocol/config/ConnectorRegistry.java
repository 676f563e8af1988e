/*
 * Holds two process-wide concurrent maps of connectors: one keyed by protocol id, filled by the
 * protocol.xml loader through registerProtocol, and one keyed by address, filled at runtime
 * through register. Lookups return null when nothing is registered under the key.
 */
package com.renronia.container.protocol.config;

import com.renronia.container.protocol.ClientConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 连接器登记：按协议标识（protocol.xml）和按地址（运行时）各一份
 */
public final class ConnectorRegistry {

	private static final Log log = LogFactory.getLog(ConnectorRegistry.class);

	private static final Map<String, ClientConnector> protocols = new ConcurrentHashMap<String, ClientConnector>();

	private static final Map<String, ClientConnector> uris = new ConcurrentHashMap<String, ClientConnector>();

	private ConnectorRegistry() {
	}

	/**
	 * 按协议标识取连接器，标识为空时取"default"
	 */
	public static ClientConnector getByProtocolId(String protocolId) {
		if (protocolId == null || "".equals(protocolId)) {
			protocolId = "default";
		}
		return protocols.get(protocolId);
	}

	public static ClientConnector getByUri(String uri) {
		return uris.get(uri);
	}

	/**
	 * 按地址登记连接器，返回登记在册的那一个
	 */
	public static ClientConnector register(String uri, ClientConnector connector) {
		// putIfAbsent makes the first registration for an address win; a later caller gets the
		// earlier connector back, and its own connector is neither stored nor stopped here.
		ClientConnector old = uris.putIfAbsent(uri, connector);
		return old != null ? old : connector;
	}

	static void registerProtocol(String protocolId, ClientConnector connector) {
		protocols.put(protocolId, connector);
	}

	/**
	 * 停止并清除所有连接器
	 */
	static void clear() {
		// The snapshot is taken before clearing, so lookups made while connectors stop already
		// miss; a stop that throws is logged and the remaining connectors are still stopped.
		List<ClientConnector> all = new ArrayList<ClientConnector>(protocols.values());
		all.addAll(uris.values());
		protocols.clear();
		uris.clear();
		for (ClientConnector connector : all) {
			try {
				connector.stop();
			} catch (Exception e) {
				log.error("连接器停止异常", e);
			}
		}
	}
}
