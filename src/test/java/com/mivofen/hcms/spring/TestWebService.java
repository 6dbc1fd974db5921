/*
 * Serves as the config web service for tests, answering from the static VALUES map under keys of
 * the form "CLASS#KEY" or "logger#NAME". Each map or multi-map question is recorded in ASKED, and
 * a key in FAILING makes one call throw. All three collections are static, so what one test puts
 * in them is seen by every instance and later test until it is cleared. Logger questions are
 * neither recorded nor made to fail.
 */
package com.mivofen.hcms.spring;

import com.mivofen.hcms.iws.ConfigWebService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jws.WebService;

import org.apache.log4j.Level;

/**
 * The tests' own ConfigWebService: answers "CLASS#KEY" entries of VALUES (lists split at commas,
 * logger levels under "logger#NAME") and records each question in ASKED. A question in FAILING
 * fails once, as a call that times out does.
 */
@WebService(serviceName = HcmsConfiguration.CONFIG_WEB_SERVICE_NAME, targetNamespace = "http://iws.hcms.mivofen.com/",
        endpointInterface = "com.mivofen.hcms.iws.ConfigWebService")
public class TestWebService implements ConfigWebService {
    static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    static final Queue<String> ASKED = new ConcurrentLinkedQueue<>();
    static final Set<String> FAILING = ConcurrentHashMap.newKeySet();

    /**
     * Counts repeats rather than presence; with ASKED holding "A#k", "A#k", "B#k", asked("A", "k")
     * gives 2.
     */
    static long asked(String className, String key) {
        return ASKED.stream().filter((className + "#" + key)::equals).count();
    }

    @Override
    public String getMapConfigValue(String className, String key) {
        ASKED.add(className + "#" + key);
        // The question is recorded before it fails, so failed calls count in asked(). Because
        // remove() succeeds only once, the next call for the same key gets its value.
        if (FAILING.remove(className + "#" + key)) {
            throw new IllegalStateException("timed out");
        }
        return VALUES.get(className + "#" + key);
    }

    @Override
    public List<String> getMultiMapConfigValue(String className, String key) {
        ASKED.add(className + "#" + key);
        if (FAILING.remove(className + "#" + key)) {
            throw new IllegalStateException("timed out");
        }
        String value = VALUES.get(className + "#" + key);
        // "a,b" gives [a, b] as a fixed-size list, an empty value gives one empty string, and a
        // missing key gives null rather than an empty list.
        return value == null ? null : Arrays.asList(value.split(","));
    }

    @Override
    public Level getLoggerLevel(String loggerName) {
        String level = VALUES.get("logger#" + loggerName);
        // log4j's toLevel turns an unknown name into DEBUG, so a misspelt level still gives a
        // non-null answer.
        return level == null ? null : Level.toLevel(level);
    }
}
