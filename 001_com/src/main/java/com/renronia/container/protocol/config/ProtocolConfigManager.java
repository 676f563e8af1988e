/*
 * Reads an XML file whose path comes from the SDK and turns it into a registry of objects and
 * protocol connectors. It works in two passes over bean elements, then one over protocol elements.
 * The first pass creates each bean by reflection and sets its literal values. The second pass sets
 * references between beans. Each protocol element then yields a configured ProtocolConfig, which
 * also goes into the bean map, plus a connector built from that config, started when asked and
 * stored by protocol id. One lazily created instance holds all the maps, and the static
 * getProtocol reads that instance, so getInstance must have created it first.
 */
package com.renronia.container.protocol.config;

import com.renronia.container.protocol.ProtocolConnector;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.sdk.RenroNiaSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 配置项目，处理协议注册
 */
public class ProtocolConfigManager {

    /**
     * Static so that the static helpers instantiate and injectValues can log too.
     */
    private static Log log = LogFactory.getLog(ProtocolConfigManager.class);

    // 容器单例
    private static ProtocolConfigManager instance;


    private Map<String, Object> beans = new HashMap<String, Object>();
    // 可用的协议连接器集合
    private Map<String, ProtocolConnector> protocols = new HashMap<String, ProtocolConnector>();
    
    /**
     * Filled only by registerConnector and kept apart from the connectors parsed from the file.
     */
    private Map<String, Object> namedConnectors = new HashMap<String, Object>();

    private Map<String, ProtocolConnector> getProtocols() {
		return protocols;
	}

	private void setProtocols(Map<String, ProtocolConnector> connectMap) {
		this.protocols = connectMap;
	}

	private static Object lock = new Object();

    /**
     * Becomes true only after a whole parse succeeds, so ensureLoaded retries after a failed load.
     */
    private boolean loaded = false;

    private static String protocolFileName = "protocol.xml";

    // 单例模式私有构造方法
    private ProtocolConfigManager() {
    }

    /**
     * 确保加载，如果协议已经加载，直接返回，否则重新加载
     * @throws Exception
     */
    public final void ensureLoaded() throws Exception {
        // The flag is read without a lock; only resetAndReload wraps this call in one.
        if (loaded) {
            return;
        }
        load();
    }

    /**
     * 重置协议配置，重新加载
     * @throws Exception
     */
    private void resetAndReload() throws Exception {
        // Locks the Class object, which is a different monitor from the static lock used by
        // getInstance, getProtocol and restart.
        synchronized (ProtocolConfigManager.class) {
            loaded = false;
            beans.clear();
            protocols.clear();
            namedConnectors.clear();
            ensureLoaded();
        }
    }

    private void clearState() {
        loaded = false;
        beans.clear();
        protocols.clear();
        namedConnectors.clear();
    }

    /**
     * 协议配置文件加载，初始化全局容器资源
     * @throws Exception
     */
    public final void load() throws Exception {
        // The file's existence is not checked here; a missing file makes FileInputStream throw,
        // and the catch below wraps that.
        File file = new File(RenroNiaSDK.getInstance().getProtocolPath());

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            SAXReader reader = new SAXReader();
            Document doc = reader.read(is);
            parseDocument(doc);
            loaded = true;
        } catch (Exception e) {
            log.error("DMB配置文件加载异常,config=" + file, e);
            // Any failure from opening, parsing or building objects is logged with the path and
            // rethrown with the cause attached, leaving loaded false.
            throw new Exception("DMB配置文件加载异常", e);
        } finally {
            // A close failure is only logged, so it cannot hide an exception already thrown from
            // the try block.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error(file + " close error", e);
                }
            }
        }
    }

    private static Class emptyClass() {
    	return null;
    }

    /**
     * 加载配置文件
     * @throws DocumentException
     */
    private void loadFromPath(String file) throws DocumentException {
        // 保证协议配置文件存在
        File configFile = new File(file);
        // Unlike load, this checks existence first and fails with an unchecked exception.
        if (!configFile.exists()) {
            throw new RuntimeException("Can not find " + configFile + ", please confirm the system property \"protocol.xml file\"");
        }

        SAXReader reader = new SAXReader();
        Document doc = reader.read(configFile);
        // 解析document，初始化资源
        parseDocument(doc);
    }

    // 解析配置文件
    private void parseDocument(Document doc) {
    	// 解析bean
        List<Node> nodes = doc.selectNodes("/protocols/bean");
        // A bean without @imp, or whose class cannot be created, is logged and left out of the
        // map, so refs to it later resolve to null.
        for (Node node : nodes) {
            Object task = null;
            if (node.selectSingleNode("@imp") != null) {
                String imp = node.selectSingleNode("@imp").getText();
                task = instantiate(imp);
            }

            if (task != null) {
            	// 填充bean的元属性
                Object object = injectValues(task, node);
                beans.put(node.selectSingleNode("@id").getText(), object);
            } else {
                log.error("node :" + node.selectSingleNode("@id").getText() + " bean init fail");
            }
        }

        // bean连接
        wireBeans(nodes);

        nodes = doc.selectNodes("/protocols/protocol");
        for (Node root : nodes) {
            ProtocolConfig pc = null;
            // @imp names a ProtocolConfig subclass to create; without it a plain ProtocolConfig is
            // used.
            if (root.selectSingleNode("@imp") != null) {
                String imp = root.selectSingleNode("@imp").getText();
                pc = (ProtocolConfig) instantiate(imp);
            } else
                pc = new ProtocolConfig();
            // Ref properties here resolve against all beans and against protocols configured
            // earlier in the file, because each config enters the bean map only after its own
            // properties are set.
            pc = configureProtocol(pc, root);
            beans.put(pc.getProtocolId(), pc);
            // The connector class comes from the config's impClass property, so a property element
            // must set it.
            ProtocolConnector connector = (ProtocolConnector) instantiate(pc.getImpClass());
            connector.setConfig(pc);
            // Starts only when @isStart reads "true", ignoring case; a ProtocolException is
            // printed, and the connector is still registered.
            if(root.selectSingleNode("@isStart") != null && Boolean.parseBoolean(root.selectSingleNode("@isStart").getText())){
            	try {
					connector.start();
				} catch (ProtocolException e) {
					e.printStackTrace();
				}
            }
            // HashMap put, so a repeated protocol id replaces the earlier connector and config.
            protocols.put(pc.getProtocolId(), connector);
        }
    }

    private static Object instantiate(String classz) {
        Object task = null;
        try {
            // Needs an accessible no-argument constructor; any failure is logged and null is
            // returned, so callers must handle null.
            task = Class.forName(classz).newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return task;
    }

    private ProtocolConfig configureProtocol(ProtocolConfig pc, Node root) {
    	
        List<Node> nodes = root.selectNodes("property");
        for (Node node : nodes) {

            try {
                // When a property has both @value and @ref, @value wins; an unknown ref id sets
                // the property to null.
                if (node.selectSingleNode("@value") != null) {
                    BeanUtils.setProperty(pc, node.selectSingleNode("@name").getText(), node.selectSingleNode("@value").getText());
                } else if (node.selectSingleNode("@ref") != null) {
                    BeanUtils.setProperty(pc, node.selectSingleNode("@name").getText(), beans.get(node.selectSingleNode("@ref").getText()));
                }
            } catch (Exception e) {
                log.error("node :" + node.selectSingleNode("@name").getText(), e);
            }
        }

        return pc;
    }

    // 解析所有的bean
    private void parseBeans(Document doc) {
        // Same steps as the bean half of parseDocument: create, set values, then wire.
        List<Node> nodes = doc.selectNodes("/protocols/bean");
        for (Node node : nodes) {
            Object task = null;
            if (node.selectSingleNode("@imp") != null) {
                String imp = node.selectSingleNode("@imp").getText();
                task = instantiate(imp);
            }

            if (task != null) {
                Object object = injectValues(task, node);
                beans.put(node.selectSingleNode("@id").getText(), object);
            } else {
                log.error("node :" + node.selectSingleNode("@id").getText() + " bean init fail");
            }
        }

        wireBeans(nodes);
    }

    // 连接beans
    private void wireBeans(List<Node> nodes) {
        for (Node node : nodes) {
            // Beans skipped during creation are logged a second time here as not found.
            Object object = beans.get(node.selectSingleNode("@id").getText());
            if (object != null) {
                injectReferences(object, node);
            } else {
                log.error("node :" + node.selectSingleNode("@id").getText() + " not find ref");
            }
        }
    }

    // 依赖注入
    private Object injectReferences(Object object, Node root) {
        List<Node> nodes = root.selectNodes("property");
        for (Node node : nodes) {
            Object ref;
            // Only ref properties are handled here, because injectValues has already set the
            // @value ones; the referenced object is passed as is.
            if (node.selectSingleNode("@ref") != null) {
                try {
                    ref = beans.get(node.selectSingleNode("@ref").getText());
                    BeanUtils.setProperty(object, node.selectSingleNode("@name").getText(), ref);
                } catch (IllegalAccessException e) {
                    log.error("node :" + node.selectSingleNode("@name").getText(), e);
                } catch (InvocationTargetException e) {
                    log.error("node :" + node.selectSingleNode("@name").getText(), e);
                }
            }
        }

        return object;
    }

    private static Object injectValues(Object object, Node root) {
        List<Node> nodes = root.selectNodes("property");
        for (Node node : nodes) {
            String value = null;
            // BeanUtils.setProperty converts the attribute string to the property's type, for
            // example "30" to an int.
            if (node.selectSingleNode("@value") != null) {
                try {
                    value = node.selectSingleNode("@value").getText();
                    BeanUtils.setProperty(object, node.selectSingleNode("@name").getText(), value);
                } catch (IllegalAccessException e) {
                    log.error("node :" + node.selectSingleNode("@name").getText(), e);
                } catch (InvocationTargetException e) {
                    log.error("node :" + node.selectSingleNode("@name").getText(), e);
                }
            }
        }

        return object;
    }

    // 根据ID获取协议
    public static ProtocolConnector getProtocol(String ID) {
        ProtocolConnector pc = null;
        synchronized (lock) {
            // A null or empty id falls back to the connector registered as "default".
            if (ID != null && !ID.equals(""))
                pc = instance.protocols.get(ID);
            else
                pc = instance.protocols.get("default");
        }
        return pc;
    }

    /**
     * 协议重启，停止所有协议后重新加载
     * @param path 协议路径
     */
    public final void restart(String path) throws Exception {
        // Stops every connector, logging a stop failure and carrying on, then clears connectors
        // and beans and reloads from the SDK path; namedConnectors and the loaded flag are left as
        // they were.
        synchronized (lock) {
            String protoName = "";
            for (Iterator it = protocols.keySet().iterator(); it.hasNext();) {
                try {
                	protoName = (String)it.next();
                	ProtocolConnector pConnector = protocols.get(protoName);
                	pConnector.stop();
                } catch (ProtocolException e) {
                	log.error(protoName+"协议停止异常", e);
                }
            }
            protocols.clear();
            beans.clear();
            this.load();
        }
    }

    /**
     * Creation under the static lock ensures that callers racing on the first call get the same
     * instance.
     */
    public static ProtocolConfigManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ProtocolConfigManager();
            }
        }
        return instance;
    }
    
    public static ProtocolConnector getConnector(String key){
    	return (ProtocolConnector) getInstance().namedConnectors.get(key);
    }
    
    /**
     * Replaces any connector already stored under the key and returns what the map now holds for
     * it.
     */
    public static ProtocolConnector registerConnector(String key, ProtocolConnector connector){
    	getInstance().namedConnectors.put(key, connector);
    	return getConnector(key);
    }

    
	private Map<String, Object> getNamedConnectors() {
		return namedConnectors;
	}

	private void setNamedConnectors(
			Map<String, Object> connectInstanceMap) {
		this.namedConnectors = connectInstanceMap;
	}
	
}
