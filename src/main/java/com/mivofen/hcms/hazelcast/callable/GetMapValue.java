/*
 * Looks up one key of a configuration class's single-valued settings on the JVM that runs it and
 * returns it as a MapValue. A cached ConfigurationUtility answers when present; otherwise the
 * value is read from the class's distributed config map. className and key are serialized in that
 * order, and HcmsConfiguration is injected after deserialization.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.core.IMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.configuration.MapValue;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class GetMapValue implements Callable<MapValue>, DataSerializable {
    private String className;
    private String key;

    @Autowired
    private HcmsConfiguration hcmsConfiguration;

    private GetMapValue() {}

    public GetMapValue(String className, String key) {
        this.className = className;
        this.key = key;
    }

    @Override
    public MapValue call() throws Exception {
        ConfigurationUtility configUtil = hcmsConfiguration.getCachedConfigurationUtility(this.className);
        if (configUtil != null) {
            return configUtil.getMapValue(this.key);
        }
        MapValue mapValue = new MapValue();
        IMap<String, String> map = hcmsConfiguration.getConfigMap(className);
        String value = map.get(this.key);
        // A missing key gives isDefault true with a null value; a stored value gives isDefault
        // false.
        mapValue.setIsDefault(value == null);
        mapValue.setValue(value);
        // The emptiness check follows the read, so the result is already built when an empty map
        // is destroyed.
        if (map.isEmpty()) {
            map.destroy();
        }
        return mapValue;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTF(this.className);
        out.writeUTF(this.key);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.className = in.readUTF();
        this.key = in.readUTF();
    }
}
