/*
 * Keeps this process's log4j logger levels in step with the configuration member's shared logger
 * map. The constructor applies every entry already in the map, then registers this object for
 * entry, map-eviction and partition-loss events. Added or updated entries set a logger's level,
 * and evictions restore the level that logger had before its first change. The recorded defaults
 * also serve as the list of loggers to reload from the map loader when a partition is lost.
 */
package com.mivofen.hcms.spring;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.PartitionService;
import com.hazelcast.map.MapPartitionLostEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.hazelcast.map.listener.MapEvictedListener;
import com.hazelcast.map.listener.MapPartitionLostListener;
import com.mivofen.hcms.hazelcast.HazelcastService;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.core.Ordered;

public class LoggerLevelController implements Ordered, EntryAddedListener<String, Level>,
        EntryEvictedListener<String, Level>,
        EntryUpdatedListener<String, Level>, MapEvictedListener, MapPartitionLostListener {
    /**
     * An empty Optional stands for "no level of its own", because a ConcurrentHashMap cannot hold
     * null values.
     */
    private final ConcurrentMap<String, Optional<Level>> defaultLoggingLevels = new ConcurrentHashMap<>();
    private final PartitionService partitionService;
    private final IMap<String, Level> loggerMap;

    public LoggerLevelController(HazelcastService configHazelcastService) {
        this.partitionService = configHazelcastService.getPartitionService();
        this.loggerMap = configHazelcastService.getMap(HcmsConfiguration.LOGGER_MAP);
        setLoggingLevels();
        // Passing true includes values in the events, which the handlers need because they read
        // event.getValue().
        loggerMap.addEntryListener(this, true);
        loggerMap.addPartitionLostListener(this);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    /**
     * Sets every logger changed so far back to its recorded default. The defaults stay recorded,
     * so a later change and reset give the same result.
     */
    public void resetLoggingLevels() {
        for (Map.Entry<String, Optional<Level>> entry : defaultLoggingLevels.entrySet()) {
            applyLoggingLevel(entry.getKey(), entry.getValue().orElse(null));
        }
    }

    public void setLoggingLevels() {
        for (Map.Entry<String, Level> entry : loggerMap.entrySet()) {
            applyLoggingLevel(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the level a logger had before its first change is kept as its default, empty if it
     * inherited its level. Restoring that passes null, which makes a log4j logger inherit from
     * its parent again.
     */
    public void applyLoggingLevel(String loggerName, Level applyLevel) {
        Logger logger = LogManager.getLogger(loggerName);
        Level level = logger.getLevel();
        defaultLoggingLevels.putIfAbsent(loggerName, Optional.ofNullable(level));
        logger.setLevel(applyLevel);
    }

    @Override
    public void entryAdded(EntryEvent<String, Level> event) {
        // Events from any map other than the logger map are ignored. The three handlers below do
        // the same.
        if (!event.getName().equals(HcmsConfiguration.LOGGER_MAP)) {
            return;
        }

        applyLoggingLevel(event.getKey(), event.getValue());
    }

    @Override
    public void entryUpdated(EntryEvent<String, Level> event) {
        if (!event.getName().equals(HcmsConfiguration.LOGGER_MAP)) {
            return;
        }

        applyLoggingLevel(event.getKey(), event.getValue());
    }

    @Override
    public void entryEvicted(EntryEvent<String, Level> event) {
        if (!event.getName().equals(HcmsConfiguration.LOGGER_MAP)) {
            return;
        }

        // A key this process never applied has no recorded default. It falls back to empty and
        // then null, so the logger inherits its parent's level.
        applyLoggingLevel(event.getKey(), defaultLoggingLevels.getOrDefault(event.getKey(), Optional.empty()).orElse(null));
    }

    @Override
    public void mapEvicted(MapEvent event) {
        if (!event.getName().equals(HcmsConfiguration.LOGGER_MAP)) {
            return;
        }
        resetLoggingLevels();
    }

    @Override
    public void partitionLost(MapPartitionLostEvent event) {
        // Collects loggers already applied here whose names fall in the lost partition, then
        // reloads their entries through the map's loader. Passing false keeps any values already
        // present, and loggers never applied here are not reloaded.
        Set<String> loggerNames = new HashSet<>();
        for (String loggerName : defaultLoggingLevels.keySet()) {
            if (partitionService.getPartition(loggerName).getPartitionId() == event.getPartitionId()) {
                loggerNames.add(loggerName);
            }
        }
        if (!loggerNames.isEmpty()) {
            loggerMap.loadAll(loggerNames, /*replaceExistingValues*/false);
        }
    }
}
