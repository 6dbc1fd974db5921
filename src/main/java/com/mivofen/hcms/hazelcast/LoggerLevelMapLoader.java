package com.mivofen.hcms.hazelcast;

import com.hazelcast.core.MapLoader;
import com.mivofen.hcms.iws.ConfigWebService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for logger levels. It keeps no miss cache, so every absent or failing logger name causes
 * a new web-service call.
 */
public class LoggerLevelMapLoader implements MapLoader<String, Level> {
    private static final Logger        LOG                 = LoggerFactory.getLogger(LoggerLevelMapLoader.class);

    private final ConfigWebService     configWebService;


    public LoggerLevelMapLoader(ConfigWebService configWebService) {
        this.configWebService = configWebService;
    }


    @Override
    public Level load(String loggerName) {
        try {
            return configWebService.getLoggerLevel(loggerName);
        } catch (Throwable th) {
            LOG.warn("Error occured trying to load logger level for logger [{}]\n{}", loggerName, th.getMessage());
            return null;
        }
    }


    @Override
    public Map<String, Level> loadAll(Collection<String> keys) {
        // Each key goes through load; a key with no level is left out, since Hazelcast would
        // publish it as an entry added with a null level, and the logger would lose its own.
        Map<String, Level> ret = new HashMap<>();
        for (String key : keys) {
            Level level = load(key);
            if (level != null) {
                ret.put(key, level);
            }
        }
        return ret;
    }


    @Override
    public Iterable<String> loadAllKeys() {
        // Null means nothing is preloaded; levels load per logger on first access.
        return null;
    }

}
