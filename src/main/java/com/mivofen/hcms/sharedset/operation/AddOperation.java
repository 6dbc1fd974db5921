/*
 * Adds one serialized element to a shared set. run turns the Data value back into an object on the
 * member that executes it, adds it with the caller's address, and keeps the boolean outcome for
 * getResponse. The value is written after the inherited object id and must be read back in that
 * order.
 */
package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.Data;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.io.IOException;

public class AddOperation<E> extends AbstractSharedSetOperation<E> {

    private Data value;
    /**
     * Starts false and changes only when run assigns the record store's result.
     */
    private boolean successful = false;

    public AddOperation() {
    }

    public AddOperation(String objectId, Data value) {
        super(objectId);
        this.value = value;
    }

    @Override
    public void run() throws Exception {
        E element = getNodeEngine().toObject(value);
        successful = getRecordStore().add(element, getCallerAddress());
    }

    @Override
    public Boolean getResponse() {
        return successful;
    }

    @Override
    protected void writeInternal(ObjectDataOutput out) throws IOException {
        super.writeInternal(out);
        out.writeData(value);
    }

    @Override
    protected void readInternal(ObjectDataInput in) throws IOException {
        super.readInternal(in);
        value = in.readData();
    }

    @Override
    public int getId() {
        return SharedSetDataSerializableFactory.ADD_OPERATION;
    }

}
