/*
 * Removes a batch of elements from one shared set by calling removeAll on the collection returned
 * by elements(); the result is true only if that collection changed.
 */
package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.serialization.Data;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.util.Collection;
import java.util.List;

public class RemoveAllOperation<E> extends AbstractBulkSharedSetOperation<E> {

    public RemoveAllOperation() {
    }

    public RemoveAllOperation(String objectId, List<Data> elementsToRemove) {
        super(objectId, elementsToRemove);
    }

    @Override
    protected boolean performAction(Collection elements) {
        return getRecordStore().elements().removeAll(elements);
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.REMOVE_ALL_OPERATION;
    }
}
