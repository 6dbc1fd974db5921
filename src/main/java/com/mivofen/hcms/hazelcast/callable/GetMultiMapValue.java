/*
 * Looks up one key of a configuration class's multi-valued settings on the JVM that runs it and
 * returns the list as MultiMapValues. A cached ConfigurationUtility answers when present;
 * otherwise the list comes from the class's distributed map of string lists. className and key are
 * written and read in the same order, and HcmsConfiguration is injected after deserialization.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.core.IMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.configuration.MultiMapValues;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class GetMultiMapValue implements Callable<MultiMapValues>, DataSerializable {
    private String className;
    private String key;

    @Autowired
    private HcmsConfiguration hcmsConfiguration;

    private GetMultiMapValue() {}

    public GetMultiMapValue(String className, String key) {
        this.className = className;
        this.key = key;
    }

    @Override
    public MultiMapValues call() throws Exception {
        ConfigurationUtility configUtil = hcmsConfiguration.getCachedConfigurationUtility(this.className);
        if (configUtil != null) {
            return configUtil.getMultiMapValues(this.key);
        }
        MultiMapValues mapValues = new MultiMapValues();
        IMap<String, List<String>> map = hcmsConfiguration.getConfigMultiMap(this.className);
        List<String> values = map.get(key);
        // A missing key gives isDefault true and null values; an empty stored list still counts as
        // set, with isDefault false.
        mapValues.setIsDefault(values == null);
        mapValues.setValues(values);
        // An empty map is destroyed only after the lookup, so the returned result is unaffected.
        if (map.isEmpty()) {
            map.destroy();
        }
        return mapValues;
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
