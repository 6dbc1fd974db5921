/*
 * Builds the ConfigMapLoader that Hazelcast asks for by map name. Each loader is bound to the
 * class name that HcmsConfiguration.getClassName derives from that map name. The factory keeps one
 * loader per map name, so clearNullKeys can reset the miss cache of every loader it has handed
 * out.
 */
package com.mivofen.hcms.hazelcast;

import com.hazelcast.core.MapStoreFactory;
import com.mivofen.hcms.iws.ConfigWebService;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConfigMapLoaderFactory implements MapStoreFactory<String, String> {
    private final ConcurrentMap<String, ConfigMapLoader> mapLoaderCache = new ConcurrentHashMap<>();

    private final ConfigWebService                 configsWebService;


    public ConfigMapLoaderFactory(ConfigWebService configsWebService) {
        this.configsWebService = configsWebService;
    }


    @Override
    public ConfigMapLoader newMapStore(String mapName, Properties properties) {
        String className = HcmsConfiguration.getClassName(mapName);
        ConfigMapLoader loader = new ConfigMapLoader(className, configsWebService);
        // With putIfAbsent, a repeat or racing call for the same map name gets the first loader
        // back and the one just built is dropped, so one map's misses never split across two
        // loaders.
        ConfigMapLoader oldLoader = mapLoaderCache.putIfAbsent(mapName, loader);
        if (oldLoader != null) {
            return oldLoader;
        }
        return loader;
    }


    public void clearNullKeys() {
        for (ConfigMapLoader loader : mapLoaderCache.values()) {
            loader.clearNullKeys();
        }
    }
}
