/*
 * Lists the keys held for one configuration class's multi-valued settings on the JVM that runs it.
 * A cached ConfigurationUtility answers when present; otherwise keys are read from the class's
 * distributed map of string lists, whose values are ignored. Only className is serialized, and
 * HcmsConfiguration is injected after deserialization.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.core.IMap;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class GetKnownMultiMapKeys implements Callable<Set<String>>, DataSerializable {
    private String className;

    @Autowired
    private HcmsConfiguration hcmsConfiguration;

    private GetKnownMultiMapKeys() {}

    public GetKnownMultiMapKeys(String className) {
        this.className = className;
    }

    @Override
    public Set<String> call() throws Exception {
        ConfigurationUtility configUtil = hcmsConfiguration.getCachedConfigurationUtility(this.className);
        if (configUtil != null) {
            return configUtil.getKnownMultiMapKeys();
        }
        IMap<String, List<String>> map = hcmsConfiguration.getConfigMultiMap(this.className);
        // An empty map is destroyed and an empty set returned, so a class with nothing stored
        // yields no keys and leaves no empty map behind.
        if (map.isEmpty()) {
            map.destroy();
            return new HashSet<>();
        }
        // A HashSet copy detaches the result from the map's key view.
        return new HashSet<>(map.keySet());
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTF(this.className);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.className = in.readUTF();
    }
}
