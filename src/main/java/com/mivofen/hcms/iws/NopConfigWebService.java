/*
 * Implements the configuration web service contract with all three methods returning null whatever
 * the input.
 */
package com.mivofen.hcms.iws;

import java.util.List;

import org.apache.log4j.Level;

public class NopConfigWebService implements ConfigWebService {

    @Override
    public String getMapConfigValue(String className, String key) {
        return null;
    }

    @Override
    public List<String> getMultiMapConfigValue(String className, String key) {
        return null;
    }

    @Override
    public Level getLoggerLevel(String loggerName) {
        return null;
    }
}
