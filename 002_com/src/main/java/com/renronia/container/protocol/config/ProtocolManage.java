/*
 * Loads protocol definitions from an XML file and keeps the resulting connectors in a process-wide
 * singleton. Parsing first fills configMap with helper beans from /protocols/bean, then adds one
 * ProtocolConfig per /protocols/protocol keyed by protocolId. Each protocol's implementation class
 * is instantiated as an IConnector, given its config, optionally started, and stored in
 * connectMap. Static lookups fetch connectors by id, and a separate connectInstanceMap holds
 * connectors that callers register themselves.
 */
package com.renronia.container.protocol.config;

import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.IConnector;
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
import org.xml.sax.SAXException;

public class ProtocolManage {

	public static Log log = LogFactory.getLog(ProtocolManage.class);
	private static ProtocolManage pm;
    private Map<String, Object> configMap = new HashMap<String, Object>();
    private Map<String, IConnector> connectMap = new HashMap<String, IConnector>();
    private Map<String, Object> connectInstanceMap = new HashMap<String, Object>();
    private static Object lock = new Object();
    /**
     * Set only after a file parses fully; init() skips all work while it is true, and clear()
     * resets it.
     */
    private boolean init = false;
    private static String config="protocol.xml";
	/**
	 * @return the connectMap
	 */
	public Map<String, IConnector> getConnectMap() {
		return connectMap;
	}
	/**
	 * @param connectMap the connectMap to set
	 */
	public void setConnectMap(Map<String, IConnector> connectMap) {
		this.connectMap = connectMap;
	}
	private ProtocolManage(){}
	public void init() throws Exception{
		if (init)
			return;
		this.init(RenroNiaSDK.getInstance().getProtocolPath());
	}
	public void reload() throws Exception{
		synchronized(ProtocolManage.class){
			// clear runs first so the init flag is false and the early return in init() does not
			// skip the reparse.
			clear();
			init();
		}
	}
	public void clear(){
		  init = false;
		  // A connector that fails to stop is logged and the loop goes on, so the maps are still
		  // emptied.
		  for (Map.Entry<String, IConnector> entry : connectMap.entrySet()) {
			  try{
				  entry.getValue().stop();
			  }catch(ProtocolException e){
				  log.error(entry.getKey() + "协议停止异常", e);
			  }
		  }
		  this.configMap.clear();
		  this.connectMap.clear();
		  this.connectInstanceMap.clear();
	}
	public void init(String protocolFile) throws Exception {
		File file = new File(protocolFile);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			SAXReader reader = newReader();
			Document doc = reader.read(is);
			this.manageInit(doc);
			// Stays false if reading or building fails; the exception is logged and rethrown
			// wrapped, and the stream is closed either way.
			init = true;
		} catch (Exception e) {		
			log.error("DMB配置文件加载异常,config=" + file, e);
			throw new Exception("DMB配置文件加载异常", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.error(file + " close error", e);
				}
			}
		}
	}
	/**
	 * 创建不解析外部实体的读取器
	 */
	private SAXReader newReader() {
		SAXReader reader = new SAXReader();
		try {
			// Turning off external general and parameter entities stops the parser from loading
			// resources named in the document; if a feature is rejected, the error is logged and
			// the reader is still returned.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		return reader;
	}
	private Class getClassLoader(){
		return null;
	}
	/**
	 * @throws DocumentException 
	 */
	
	public void manageInit(String file) throws DocumentException {
		File f = new File(file);
    	// Unlike init(String), a missing file surfaces as a RuntimeException rather than being
    	// logged and wrapped.
    	if (!f.exists()) {    		
    	  throw new RuntimeException("Can not find " + f + ", please confirm the system property \"protocol.xml file\"");
    	}
	   	SAXReader reader = newReader();
		Document doc = reader.read(f);
		this.manageInit(doc);
	}
	public void manageInit(Document doc) {		
		// Beans are loaded first so that protocol properties with @ref can find them in configMap.
		this.initBeans(doc);
		List<Node> nodes = doc.selectNodes("/protocols/protocol");
		for(Node node:nodes){
			ProtocolConfig pc = null;
			if(node.selectSingleNode("@imp")!=null){
				String configClass = node.selectSingleNode("@imp").getText();
				pc = (ProtocolConfig)newInstance(configClass);
			}else{
				pc = new ProtocolConfig();
			}
			pc = this.initConfig(pc, node);
			this.configMap.put(pc.getProtocolId(), pc);
			IConnector connector = (IConnector) newInstance(pc.getImpClass());
			connector.setConfig(pc);
			// Only the attribute's presence is checked, so isStart="false" still starts the
			// connector; a ProtocolException from start is printed and the connector is still
			// registered.
			if(node.selectSingleNode("@isStart")!=null){
				 try {
	            	  connector.start();
				 } catch (ProtocolException e) {
				    e.printStackTrace();
				 }					
			}
			// A later protocol with the same protocolId replaces the earlier entry here and in
			// configMap.
			this.connectMap.put(pc.getProtocolId(),connector);
		}
	}
		
	public Object newInstance(String classz){
		Object task = null;
    	try{
    		// Any failure is logged and null is returned, which initBeans checks for.
    		task = Class.forName(classz).newInstance();
    	}catch(Exception e){
    	 log.error(e.getMessage(), e);
    	}
    	return task;
	}
	

	public ProtocolConfig initConfig(ProtocolConfig pc, Node root) {
		// When a property has both @value and @ref, @value wins. Protocols are stored in document
		// order, so a @ref can only reach beans or protocols defined above it, and an unknown id
		// passes null. A failed property is logged and the rest still apply.
		List<Node> properties = root.selectNodes("property");
		for(Node node:properties){
			try {
				if(node.selectSingleNode("@value")!=null){				
					 BeanUtils.setProperty(pc, node.selectSingleNode("@name").getText(),node.selectSingleNode("@value").getText());
				}else if(node.selectSingleNode("@ref")!=null){
					 BeanUtils.setProperty(pc, node.selectSingleNode("@name").getText(),configMap.get(node.selectSingleNode("@ref").getText()));
				}
			} catch (Exception e) {
				 log.error("node :"+node.selectSingleNode("@name").getText(),e);
			}
		}
		return pc;
	}

	public void initBeans(Document doc) {
		List<Node> nodes = doc.selectNodes("/protocols/bean");
		for(Node node:nodes){
			Object bean = null;
			if(node.selectSingleNode("@imp")!=null){
				String configClass = node.selectSingleNode("@imp").getText();
				bean = newInstance(configClass);
			}
			if(bean!=null){
				bean = this.initBean(bean, node);
				this.configMap.put(node.selectSingleNode("@id").getText(), bean);
			}else{
				log.error("node :"+node.selectSingleNode("@id").getText() + " bean init fail");
			}
		}
		// Refs are wired in a second pass once every bean exists, so bean a may say ref="b" even
		// when b is declared after a.
		this.initBeansMapping(nodes);
	}
	public void initBeansMapping(List<Node> nodes) {
		for(Node node:nodes){
			// Beans whose class failed to load were never stored, so they are logged again here
			// and their refs are skipped.
			Object object = configMap.get(node.selectSingleNode("@id").getText());
			if(object!=null){
				this.initBeanMapping(object, node);
			}else{
				log.error("node :"+node.selectSingleNode("@id").getText() + " not find ref");
			}
		}
	}
	public Object initBeanMapping(Object object, Node root) {
		List<Node> properties = root.selectNodes("property");
		for(Node node:properties){
			if(node.selectSingleNode("@ref")!=null){
				try {
					 BeanUtils.setProperty(object, node.selectSingleNode("@name").getText(),configMap.get(node.selectSingleNode("@ref").getText()));
				} catch (IllegalAccessException e) {
					log.error("node :"+node.selectSingleNode("@name").getText(),e);
				} catch (InvocationTargetException e) {
					log.error("node :"+node.selectSingleNode("@name").getText(),e);
				}
			}
		}
		return object;
	}
	public Object initBean(Object object, Node root) {
		List<Node> properties = root.selectNodes("property");
		for(Node node:properties){
			// Only @value properties are set here; @ref ones are left for initBeanMapping.
			if(node.selectSingleNode("@value")!=null){
				try {
					 BeanUtils.setProperty(object, node.selectSingleNode("@name").getText(),node.selectSingleNode("@value").getText());
				} catch (IllegalAccessException e) {
					log.error("node :"+node.selectSingleNode("@name").getText(),e);
				} catch (InvocationTargetException e) {
					log.error("node :"+node.selectSingleNode("@name").getText(),e);
				}
			}
		}
		return object;
	}
    /**
     * 根据连接协议标志获取相应的连接协议实例 
     */
	public static IConnector getConnector(String key) {
		// A null or empty key falls back to the connector registered under "default". pm is read
		// directly, so getInstance must have run first.
		if(key!=null&&!key.equals(""))			 
        		return pm.getConnectMap().get(key);
		else 
			return pm.getConnectMap().get("default");
	}
	public void reload(String path) throws Exception {
		synchronized(lock){
			// Unlike clear, this keeps connectInstanceMap and the init flag as they are, then
			// parses the given path directly.
			Iterator i = connectMap.keySet().iterator();
			while (i.hasNext()) {
				String protoName = (String) i.next();
				try{
					connectMap.get(protoName).stop();
				}catch(ProtocolException e){
					log.error(protoName + "协议停止异常", e);
				}
			}
			connectMap.clear();
			configMap.clear();
			init(path);
		}
		
	}
	public static ProtocolManage getInstance(){
	  // Created lazily, with a second null check inside the shared lock.
	  if(pm==null){
		synchronized(lock){
			if(pm==null){
				pm = new ProtocolManage();
			}
		}
	  }
	  return pm;
	}
	   /**
     * 根据连接协议标志获取相应的连接协议实例 
     */
	public static IConnector getConnectorInstance(String key) {
		return (IConnector)ProtocolManage.getInstance().getConnectInstanceMap().get(key);
	}
	public static IConnector putConnectorInstance(String key,IConnector connector){
		ProtocolManage.getInstance().getConnectInstanceMap().put(key,connector);
		// Returns the entry read back from the map, which is the connector just stored.
		return ProtocolManage.getConnectorInstance(key);
	}
	/**
	 * @return the connectInstanceMap
	 */
	public Map<String, Object> getConnectInstanceMap() {
		return connectInstanceMap;
	}
	/**
	 * @param connectInstanceMap the connectInstanceMap to set
	 */
	public void setConnectInstanceMap(Map<String, Object> connectInstanceMap) {
		this.connectInstanceMap = connectInstanceMap;
	}
}
