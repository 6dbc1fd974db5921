/*
 * Keeps only the given batch in one shared set by calling retainAll on the collection returned by
 * elements(); the result is true only if that collection changed.
 */
package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.serialization.Data;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.util.Collection;
import java.util.List;

public class RetainAllOperation<E> extends AbstractBulkSharedSetOperation<E> {

    public RetainAllOperation() {
    }

    public RetainAllOperation(String objectId, List<Data> elementsToRetain) {
        super(objectId, elementsToRetain);
    }

    @Override
    protected boolean performAction(Collection elements) {
        return getRecordStore().elements().retainAll(elements);
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.RETAIN_ALL_OPERATION;
    }
}
