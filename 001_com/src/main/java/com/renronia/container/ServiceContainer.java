/*
 * Lazily creates a single container that caches connectors by string key, keeps an API id and a
 * root directory, and triggers protocol configuration loading. getInstance goes through
 * initInstance, which constructs the container once. loadConfig later reloads ApiConfig from a
 * root directory, reads the API id, and restarts the protocol configuration from conf/protocol.xml
 * under that same root.
 */
package com.renronia.container;

import com.renronia.common.ApiConfig;
import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.config.ProtocolConfigManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务容器，单例；保存连接器缓存、API代码及根目录，并负责加载协议配置
 */
public final class ServiceContainer {
    // 系统最终API代码
    private String apiId;

    /** 全局变量——当前容器的默认根目录 */
    private String rootPath;

    /** 单例类 */
    private static ServiceContainer instance = null;

    private static Object lock = new Object();

    // 初始化
    private static synchronized ServiceContainer initInstance(String rootPath) throws Exception {
        // The static synchronized method and this lock both guard the null check, so at most one
        // instance is ever created.
        synchronized(lock) {
            if (instance == null) {
                // The null argument sends the constructor down its ensureLoaded branch, leaving
                // rootPath unset.
                instance = new ServiceContainer(null);
            }
        }
        return instance;
    }

    public static ServiceContainer getInstance() throws Exception {
        return initInstance(null);
    }

    /**
     * ConcurrentHashMap allows concurrent put/remove, but it rejects null keys and null
     * connectors.
     */
    private ConcurrentHashMap<String, CachedConnection> connectors = new ConcurrentHashMap<String, CachedConnection>();

    private void putConnector(String key, CachedConnection connector) {
        this.connectors.put(key, connector);
    }

    private Object removeConnector(String key) {
        return this.connectors.remove(key);
    }

    private String getApiId() {
        return apiId;
    }

    /**
     * 私有构造函数，确保全局只有一个实例对象
     * @param rootPath
     */
    private ServiceContainer(String rootPath) throws Exception {
        super();

        // 初始化根路径
        if (rootPath == null || rootPath.equals("")) {
            /** 如果没有设置，保持之前的根目录 */
            ProtocolConfigManager.getInstance().ensureLoaded();
        } else {
            this.rootPath = rootPath;
            // protocol.xml 参数配置
            String protocolFile = rootPath + File.separator + "conf" + File.separator + "protocol.xml";
            ProtocolConfigManager.getInstance().load();
        }
    }

    /**
     * 重新加载配置的初始化入口
     * @param configPath 配置路径根目录
     * @throws Exception
     */
    private void loadConfig(String configPath) throws Exception {
        // 配置路径为空则重新加载当前文件
        if(configPath == null || configPath.equals("")) {
            // If configPath is empty, the stored root is used instead; for example, rootPath
            // "/srv/app" yields /srv/app/conf/protocol.xml below.
            configPath = this.rootPath;
        }
        ApiConfig.getInstance().load(configPath);
        // This is read only after load, so apiId reflects the newly loaded properties, or is null
        // if the key is absent.
        this.apiId = ApiConfig.getInstance().properties.getProperty("esb.api.id");

        ProtocolConfigManager.getInstance().restart(configPath + File.separator + "conf"+File.separator+"protocol.xml");
    }

}
