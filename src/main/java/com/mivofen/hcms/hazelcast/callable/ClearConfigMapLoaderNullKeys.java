/*
 * Clears the null keys of one named config map store on the JVM that runs it. Only mapName is
 * serialized; the factory is injected by the Spring integration once the object is rebuilt, so
 * call depends on deserialization and injection having both happened.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.hazelcast.ConfigMapLoaderFactory;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class ClearConfigMapLoaderNullKeys implements Callable<Void>, DataSerializable {
    private String mapName;

    @Autowired
    private ConfigMapLoaderFactory configMapLoaderFactory;

    /**
     * No-arg constructor used for deserialization, after which readData fills in mapName.
     */
    private ClearConfigMapLoaderNullKeys() {}

    public ClearConfigMapLoaderNullKeys(String mapName) {
        this.mapName = mapName;
    }

    @Override
    public Void call() throws Exception {
        configMapLoaderFactory.newMapStore(mapName, null).clearNullKeys();
        return null;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTF(this.mapName);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.mapName = in.readUTF();
    }
}
