/*
 * Collects the names of the log4j loggers currently defined in the JVM that runs it. It has no
 * fields and no Spring injection, so it serializes to nothing and reads only the local LogManager.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class GetLoggerNames implements Callable<Set<String>>, DataSerializable {
    @Override
    public Set<String> call() throws Exception {
        // An empty set is returned when the enumeration holds no loggers.
        Set<String> loggerNames = new HashSet<>();
        Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            Logger logger = loggers.nextElement();
            loggerNames.add(logger.getName());
        }
        return loggerNames;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
    }
}
