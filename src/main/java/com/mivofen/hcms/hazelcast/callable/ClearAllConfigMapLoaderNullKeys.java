/*
 * Runs the clearNullKeys operation of both the single-value and the multi-value config map loader
 * factories on whichever JVM executes it. It carries no state of its own: Hazelcast's Spring
 * integration injects the two factories after deserialization, so writeData and readData have
 * nothing to write or read.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.hazelcast.ConfigMapLoaderFactory;
import com.mivofen.hcms.hazelcast.ConfigMultiMapLoaderFactory;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class ClearAllConfigMapLoaderNullKeys implements Callable<Void>, DataSerializable {

    @Autowired
    private ConfigMultiMapLoaderFactory configMultiMapLoaderFactory;
    @Autowired
    private ConfigMapLoaderFactory configMapLoaderFactory;

    @Override
    public Void call() throws Exception {
        // The single-value factory is cleared first; if that call throws, the multi-value factory
        // is left untouched.
        configMapLoaderFactory.clearNullKeys();
        configMultiMapLoaderFactory.clearNullKeys();
        return null;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
    }
}
