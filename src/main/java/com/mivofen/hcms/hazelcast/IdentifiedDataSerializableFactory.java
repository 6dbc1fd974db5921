/*
 * DataSerializableFactory that also exposes its own numeric factory id.
 */
package com.mivofen.hcms.hazelcast;

import com.hazelcast.nio.serialization.DataSerializableFactory;

public interface IdentifiedDataSerializableFactory extends DataSerializableFactory {
    public int getFactoryId();
}
