/*
 * Returns the configuration class names known to the JVM that runs it, read from the injected
 * HcmsConfiguration. No fields are serialized, so every instance behaves alike and both read and
 * write methods are empty.
 */
package com.mivofen.hcms.hazelcast.callable;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.spring.context.SpringAware;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

@SpringAware
public class GetClassNames implements Callable<Set<String>>, DataSerializable {
    @Autowired
    private HcmsConfiguration hcmsConfiguration;

    @Override
    public Set<String> call() throws Exception {
        // The set is returned as obtained, without a copy made here.
        return hcmsConfiguration.getConfigClassNames();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
    }
}
