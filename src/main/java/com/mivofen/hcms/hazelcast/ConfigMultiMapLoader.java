package com.mivofen.hcms.hazelcast;

import com.hazelcast.core.MapLoader;
import com.mivofen.hcms.iws.ConfigWebService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-through loader for multimap config values of one class. Keys with no value are remembered
 * until clearNullKeys runs.
 */
public class ConfigMultiMapLoader implements MapLoader<String, List<String>> {
    private static final Logger        LOG         = LoggerFactory.getLogger(ConfigMultiMapLoader.class);

    private final Set<String>          nullKeys    = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String               className;

    private final ConfigWebService configsService;


    public ConfigMultiMapLoader(String className, ConfigWebService configsService) {
        this.className = className;
        this.configsService = configsService;
    }




    public void clearNullKeys() {
        nullKeys.clear();
    }


    @Override
    public List<String> load(String key) {
        if (nullKeys.contains(key)) return null;
        List<String> value;
        try {
            value = configsService.getMultiMapConfigValue(className, key);
        } catch (Throwable th) {
            LOG.warn("Error occured trying to load config multimap value for class [{}] and key [{}]\n{}", className, key, th.getMessage());
            // a failed call is no miss, so the next load asks again
            return null;
        }
        // An empty list counts as missing. It is cached as a miss and returned as null, so to the
        // map an empty value looks the same as no value.
        if (value == null || value.isEmpty()) {
            nullKeys.add(key);
            return null;
        }
        return value;
    }


    @Override
    public Map<String, List<String>> loadAll(Collection<String> keys) {
        // Misses are left out, as in ConfigMapLoader.loadAll.
        Map<String, List<String>> ret = new HashMap<>();
        for (String key : keys) {
            List<String> value = load(key);
            if (value != null) {
                ret.put(key, value);
            }
        }
        return ret;
    }


    @Override
    public Iterable<String> loadAllKeys() {
        // Null means no preload; values load per key on first access.
        return null;
    }

}
