/*
 * Empties the record store of one shared set; it carries nothing beyond the inherited id, and its
 * reply is the inherited null.
 */
package com.mivofen.hcms.sharedset.operation;

import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

public class ClearOperation<E> extends AbstractSharedSetOperation<E> {

    public ClearOperation() {
    }

    public ClearOperation(String objectId) {
        super(objectId);
    }

    @Override
    public void run() throws Exception {
        getRecordStore().clear();
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.CLEAR_OPERATION;
    }

}
