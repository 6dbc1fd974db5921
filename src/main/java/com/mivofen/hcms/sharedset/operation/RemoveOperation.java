package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.serialization.Data;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.util.Collections;

/**
 * Removes one element regardless of owner address: a RemoveAllOperation of that element alone,
 * under its own id.
 */
public class RemoveOperation<E> extends RemoveAllOperation<E> {

    public RemoveOperation() {
    }

    public RemoveOperation(String objectId, Data value) {
        super(objectId, Collections.singletonList(value));
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.REMOVE_OPERATION;
    }

}
