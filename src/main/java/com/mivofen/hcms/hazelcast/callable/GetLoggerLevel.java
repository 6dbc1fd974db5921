/*
 * Reports a log4j logger's level as a MapValue on the JVM that runs it. An entry in the cluster's
 * logger map wins; when there is none, the result is flagged as default and holds the logger's
 * local effective level. Only loggerName is serialized.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.core.IMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.configuration.MapValue;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class GetLoggerLevel implements Callable<MapValue>, DataSerializable {
    private String loggerName;

    @Autowired
    private HcmsConfiguration hcmsConfiguration;

    private GetLoggerLevel() {}

    public GetLoggerLevel(String loggerName) {
        this.loggerName = loggerName;
    }

    @Override
    public MapValue call() throws Exception {
        MapValue mapValue = new MapValue();
        IMap<String, Level> map = hcmsConfiguration.getLoggerMap();
        Level level = map.get(this.loggerName);
        // isDefault is true exactly when the logger map has no entry for this name.
        mapValue.setIsDefault(level == null);
        if (mapValue.isIsDefault()) {
            // getEffectiveLevel walks up the logger hierarchy: with no level on a.b and WARN on a,
            // logger a.b yields WARN. getLogger also creates the logger if it does not exist yet.
            Logger logger = LogManager.getLogger(this.loggerName);
            level = logger.getEffectiveLevel();
        }
        mapValue.setValue(level.toString());
        return mapValue;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTF(this.loggerName);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.loggerName = in.readUTF();
    }
}
