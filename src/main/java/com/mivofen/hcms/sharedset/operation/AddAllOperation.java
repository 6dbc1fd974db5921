/*
 * Adds a batch of serialized elements to one shared set and records the caller's address with
 * them; the result is the record store's addAll outcome.
 */
package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.serialization.Data;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.util.Collection;
import java.util.List;

public class AddAllOperation<E> extends AbstractBulkSharedSetOperation<E> {

    public AddAllOperation() {
    }

    public AddAllOperation(String objectId, List<Data> elements) {
        super(objectId, elements);
    }

    @Override
    protected boolean performAction(Collection elements) {
        // The caller's address goes in alongside the elements. RemoveAll and RetainAll pass no
        // address.
        return getRecordStore().addAll(elements, getCallerAddress());
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.ADD_ALL_OPERATION;
    }
}
