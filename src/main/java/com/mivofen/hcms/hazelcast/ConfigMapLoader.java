package com.mivofen.hcms.hazelcast;

import com.hazelcast.core.MapLoader;
import com.mivofen.hcms.iws.ConfigWebService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-through loader for one config class. Keys with no value are remembered, so the web service
 * is not asked for them again until clearNullKeys runs.
 */
public class ConfigMapLoader implements MapLoader<String, String> {
    private static final Logger        LOG         = LoggerFactory.getLogger(ConfigMapLoader.class);

    /**
     * Concurrent set, because Hazelcast may call load from several threads at once.
     */
    private final Set<String>          nullKeys    = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String               className;

    private final ConfigWebService configsService;


    public ConfigMapLoader(String className, ConfigWebService configsService) {
        this.className = className;
        this.configsService = configsService;
    }


    public void clearNullKeys() {
        nullKeys.clear();
    }


    @Override
    public String load(String key) {
        if (nullKeys.contains(key)) return null;
        String value;
        try {
            value = configsService.getMapConfigValue(className, key);
        } catch (Throwable th) {
            LOG.warn("Error occured trying to load config map value for class [{}] and key [{}]\n{}", className, key, th.getMessage());
            // a failed call is no miss, so the next load asks again
            return null;
        }
        if (value == null) {
            nullKeys.add(key);
        }
        return value;
    }


    @Override
    public Map<String, String> loadAll(Collection<String> keys) {
        // Each key goes through load, so misses are cached; they are left out of the result, since
        // Hazelcast would publish them as entries added with a null value.
        Map<String, String> ret = new HashMap<>();
        for (String key : keys) {
            String value = load(key);
            if (value != null) {
                ret.put(key, value);
            }
        }
        return ret;
    }


    @Override
    public Iterable<String> loadAllKeys() {
        // Null tells Hazelcast to preload nothing; entries load one key at a time on access.
        return null;
    }

}
