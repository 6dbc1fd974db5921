package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.Data;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;

import java.io.IOException;

public class RemoveOperation<E> extends AbstractSharedSetOperation<E> {

    private Data value;
    private boolean successful = false;

    public RemoveOperation() {
    }

    public RemoveOperation(String objectId, Data value) {
        super(objectId);
        this.value = value;
    }

    @Override
    public void run() throws Exception {
        // Removes regardless of owner address, like RemoveAllOperation.
        E element = getNodeEngine().toObject(value);
        successful = getRecordStore().remove(element);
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
        return SharedSetDataSerializableFactory.REMOVE_OPERATION;
    }

}
