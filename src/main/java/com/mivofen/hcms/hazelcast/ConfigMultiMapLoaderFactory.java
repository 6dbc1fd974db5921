/*
 * Applies the ConfigMapLoaderFactory scheme to list-valued config: one ConfigMultiMapLoader per
 * map name, each bound to the class name HcmsConfiguration.getClassName derives from that name,
 * and all kept so their miss caches can be cleared together.
 */
package com.mivofen.hcms.hazelcast;

import com.hazelcast.core.MapStoreFactory;
import com.mivofen.hcms.iws.ConfigWebService;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConfigMultiMapLoaderFactory implements MapStoreFactory<String, List<String>> {
    private final ConcurrentMap<String, ConfigMultiMapLoader> mapLoaderCache = new ConcurrentHashMap<>();

    private final ConfigWebService                      configsWebService;


    public ConfigMultiMapLoaderFactory(ConfigWebService configsWebService) {
        this.configsWebService = configsWebService;
    }


    @Override
    public ConfigMultiMapLoader newMapStore(String mapName, Properties properties) {
        String className = HcmsConfiguration.getClassName(mapName);
        ConfigMultiMapLoader loader = new ConfigMultiMapLoader(className, configsWebService);
        // If a loader is already stored for mapName, the new one is discarded unused; the
        // properties argument plays no part in either loader.
        ConfigMultiMapLoader oldLoader = mapLoaderCache.putIfAbsent(mapName, loader);
        if (oldLoader != null) {
            return oldLoader;
        }
        return loader;
    }


    /**
     * Iteration over ConcurrentHashMap values is weakly consistent, so a loader added while this
     * loop runs may keep its cached misses.
     */
    public void clearNullKeys() {
        for (ConfigMultiMapLoader loader : mapLoaderCache.values()) {
            loader.clearNullKeys();
        }
    }
}
