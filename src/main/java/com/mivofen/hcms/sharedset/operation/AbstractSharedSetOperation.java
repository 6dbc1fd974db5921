/*
 * Base for operations that act on one shared set, named by an object id string. Subclasses supply
 * run, and getRecordStore finds that set's record store through the SharedSetService the operation
 * runs under. The id is the only state serialized here, so a subclass that adds fields must call
 * super.writeInternal and super.readInternal before its own writes and reads to keep the stream
 * order.
 */
package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;
import com.hazelcast.spi.Operation;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;
import com.mivofen.hcms.sharedset.SharedSetRecordStore;
import com.mivofen.hcms.sharedset.SharedSetService;

import java.io.IOException;

public abstract class AbstractSharedSetOperation<E> extends Operation implements IdentifiedDataSerializable {

    private String objectId;

    public AbstractSharedSetOperation() {
    }

    public AbstractSharedSetOperation(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void afterRun() throws Exception {
        // No-Op
    }

    @Override
    public void beforeRun() throws Exception {
        // No-Op
    }

    @Override
    public boolean returnsResponse() {
        return true;
    }

    @Override
    public Object getResponse() {
        return null;
    }

    public SharedSetRecordStore<E> getRecordStore() {
        SharedSetService service = getService();
        return service.getSharedSetRecordStore(objectId);
    }

    @Override
    protected void writeInternal(ObjectDataOutput out) throws IOException {
        out.writeUTF(objectId);
    }

    @Override
    protected void readInternal(ObjectDataInput in) throws IOException {
        objectId = in.readUTF();
    }

    @Override
    public int getFactoryId() {
        return SharedSetDataSerializableFactory.F_ID;
    }
}
