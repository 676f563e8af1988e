/*
 * Lazily creates one shared container. Its constructor sets up the protocol configuration manager,
 * either with defaults or by reloading it under a root path. The container holds a concurrent map
 * of request sessions keyed by string. loadConfig loads the service registry, reads the API id
 * from it, and then loads the protocol file.
 */
package com.renronia.container;

import com.renronia.common.ServiceRegistry;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.config.ProtocolConfigManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtocolContainer {
  
  private static Object instanceLock = new Object();
  
  private String apiId;
  
  private ConcurrentHashMap<String, RequestContext> sessions = new ConcurrentHashMap<String, RequestContext>();
  
  private String rootPath;
  
  private static ProtocolContainer instance = null;
  
  /**
   * The null check is repeated inside instanceLock. The rootPath argument is not passed on, so the
   * constructor always receives null and takes the default branch.
   */
  private static synchronized ProtocolContainer getInstance(String rootPath) throws Exception {
    if (instance == null) {
      synchronized (instanceLock) {
        if (instance == null) {
          instance = new ProtocolContainer(null);
        }
      }
    }
    return instance;
  }
  
  public static ProtocolContainer getDefaultInstance() throws Exception {
    return getInstance(null);
  }
  
  private ProtocolContainer(String rootPath) throws Exception {
    // A null or empty path calls initDefaults. Any other path is stored so a later loadConfig call
    // can fall back to it, and the manager is reloaded.
    if (rootPath == null || rootPath.equals("")) {
      ProtocolConfigManager.getInstance().initDefaults();
    } else {
      this.rootPath = rootPath;
      ProtocolConfigManager configManager = ProtocolConfigManager.getInstance();
      // the config file path is assembled here but not passed to the manager
      new StringBuilder(String.valueOf(rootPath)).append(File.separator).append("conf").append(File.separator).append("protocol.xml");
      configManager.reload();
    }
    
  }
  
  private void putSession(String key, RequestContext session) {
    sessions.put(key, session);
  }
  
  private Object removeSession(String key) {
    return sessions.remove(key);
  }
  
  private String getApiId() {
    return apiId;
  }
  
  private void loadConfig(String rootPath) throws Exception {
    // A null or empty argument falls back to the root path stored by the constructor. For "/app"
    // with a "/" separator, the file loaded is "/app/conf/protocol.xml".
    if (rootPath == null || rootPath.equals("")) {
      rootPath = this.rootPath;
    }

    // The registry has to be loaded before its properties are read, so esb.api.id reflects the
    // registry at this root path.
    ServiceRegistry.getInstance().load(rootPath);
    apiId =
        ServiceRegistry.getInstance().properties.getProperty("esb.api.id");
    
    ProtocolConfigManager.getInstance().load(new StringBuilder(String.valueOf(rootPath)).append(File.separator).append("conf").append(File.separator).append("protocol.xml").toString());
  }
}
