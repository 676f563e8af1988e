/*
 * Singleton that rebuilds the protocol connectors from an XML file: load stops and clears the
 * registry, parses the file with external entities disabled, creates and wires the bean elements,
 * then builds, registers and optionally starts one connector per protocol element. initDefaults,
 * reload and load are synchronized, so loads never overlap; initDefaults loads only once, while
 * reload always loads again.
 */
package com.renronia.container.protocol.config;

import com.renronia.container.protocol.ClientConnector;
import com.renronia.sdk.common.SdkConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 读取protocol.xml，创建并配置其中的连接器，启动isStart的连接器，按协议标识登记到ConnectorRegistry
 */
public final class ProtocolConfigManager {

	private static final Log log = LogFactory.getLog(ProtocolConfigManager.class);

	private static final ProtocolConfigManager instance = new ProtocolConfigManager();

	private boolean loaded = false;

	private ProtocolConfigManager() {
	}

	public static ProtocolConfigManager getInstance() {
		return instance;
	}

	/**
	 * 未加载时加载PROTOCOL_PATH指向的protocol.xml
	 */
	public synchronized void initDefaults() throws Exception {
		if (!loaded) {
			load(SdkConfig.protocolPath);
		}
	}

	public synchronized void reload() throws Exception {
		load(SdkConfig.protocolPath);
	}

	/**
	 * 停止并清除现有连接器，再按给定的protocol.xml加载
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load(String path) throws Exception {
		// If anything throws before the protocol loop (unreadable file, unknown bean class), the
		// registry stays empty and loaded keeps its old value.
		ConnectorRegistry.clear();
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = reader.read(new File(path));

		Map<String, Object> beans = new HashMap<String, Object>();
		List<Node> beanNodes = doc.selectNodes("/protocols/bean");
		// All beans exist before any property is set, so a ref may name a bean declared later; a
		// repeated id keeps only the last instance.
		for (Node node : beanNodes) {
			beans.put(node.valueOf("@id"), newInstance(node.valueOf("@imp")));
		}
		for (Node node : beanNodes) {
			setProperties(beans.get(node.valueOf("@id")), node, beans);
		}

		for (Node node : (List<Node>) doc.selectNodes("/protocols/protocol")) {
			try {
				String imp = node.valueOf("@imp");
				ProtocolConfig config = (ProtocolConfig) newInstance("".equals(imp) ? ProtocolConfig.class.getName() : imp);
				setProperties(config, node, beans);
				ClientConnector connector = (ClientConnector) newInstance(config.getImpClass());
				connector.setConfig(config);
				ConnectorRegistry.registerProtocol(config.getProtocolId(), connector);
				// parseBoolean is true only for "true" in any case; a missing attribute reads as
				// "", so the connector is registered but not started.
				if (Boolean.parseBoolean(node.valueOf("@isStart"))) {
					connector.start();
				}
			} catch (Exception e) {
				// The id is read from the XML because config may not exist yet; one bad protocol
				// is logged and skipped, and the others still load.
				log.error("协议加载或启动异常：" + node.valueOf("property[@name='protocolId']/@value"), e);
			}
		}
		loaded = true;
	}

	@SuppressWarnings("unchecked")
	private static void setProperties(Object bean, Node node, Map<String, Object> beans) throws Exception {
		for (Node property : (List<Node>) node.selectNodes("property")) {
			String ref = property.valueOf("@ref");
			// A non-empty ref wins and is null if no such bean exists; otherwise BeanUtils
			// converts the string value to the property's type.
			Object value = "".equals(ref) ? property.valueOf("@value") : beans.get(ref);
			BeanUtils.setProperty(bean, property.valueOf("@name"), value);
		}
	}

	private static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
