/*
 * Collects the elements of one shared set that the record store links to the member running the
 * operation, using that member's own address rather than the caller's, and keeps them in a field
 * from run until getResponse.
 */
package com.mivofen.hcms.sharedset.operation;

import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.util.Set;

public class OwnedElementsOperation<E> extends AbstractSharedSetOperation<E> {

    private Set<E> ownedElements;

    public OwnedElementsOperation() {
    }

    public OwnedElementsOperation(String objectId) {
        super(objectId);
    }

    @Override
    public void run() throws Exception {
        ownedElements = getRecordStore().getElementsWithAddress(getNodeEngine().getThisAddress());
    }

    @Override
    public Set<E> getResponse() {
        return ownedElements;
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.OWNED_ELEMENTS_OPERATION;
    }
}
