/*
 * Lists the keys held for one configuration class on the JVM that runs it. A cached
 * ConfigurationUtility answers directly when present; otherwise the keys come from that class's
 * distributed config map. Only className is serialized, and HcmsConfiguration is injected after
 * deserialization.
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
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class GetKnownMapKeys implements Callable<Set<String>>, DataSerializable {
    private String className;

    @Autowired
    private HcmsConfiguration hcmsConfiguration;

    private GetKnownMapKeys() {}

    public GetKnownMapKeys(String className) {
        this.className = className;
    }

    @Override
    public Set<String> call() throws Exception {
        // A cached utility takes precedence, so the distributed map is not read at all in that
        // case.
        ConfigurationUtility configUtil = hcmsConfiguration.getCachedConfigurationUtility(this.className);
        if (configUtil != null) {
            return configUtil.getKnownMapKeys();
        }
        IMap<String, String> map = hcmsConfiguration.getConfigMap(this.className);
        // An empty map is destroyed instead of being kept, and a new empty set is returned.
        if (map.isEmpty()) {
            map.destroy();
            return new HashSet<>();
        }
        // Copies the keys into a plain HashSet that no longer depends on the map.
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
