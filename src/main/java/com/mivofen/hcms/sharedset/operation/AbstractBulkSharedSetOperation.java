/*
 * Base for shared-set operations that carry a list of serialized elements. writeInternal sends the
 * parent's fields, then the element count, then each Data entry, and readInternal reads them back
 * in that order. run turns each entry into an object on the executing member and hands the list to
 * performAction. getResponse returns the boolean that call produced.
 */
package com.mivofen.hcms.sharedset.operation;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.Data;
import com.hazelcast.spi.NodeEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base for operations that act on several elements of one shared set. The elements travel
 * serialized and become objects only on the member that runs the operation.
 */
public abstract class AbstractBulkSharedSetOperation<E> extends AbstractSharedSetOperation<E> {

    private List<Data> elements;
    /**
     * Stays false until run stores performAction's result, so a response read before run completes
     * reports failure.
     */
    private boolean successful = false;

    public AbstractBulkSharedSetOperation() {
    }

    public AbstractBulkSharedSetOperation(String objectId, List<Data> elements) {
        super(objectId);
        this.elements = elements;
    }

    @Override
    public void run() throws Exception {
        NodeEngine nodeEngine = getNodeEngine();
        // Sized from the serialized list. The list given to the constructor must not be null,
        // since run and writeInternal both call size() on it.
        List<E> objects = new ArrayList<E>(elements.size());
        for (Data element : elements) {
            objects.add(nodeEngine.<E>toObject(element));
        }
        successful = performAction(objects);
    }

    protected abstract boolean performAction(Collection elements);

    @Override
    public Boolean getResponse() {
        return successful;
    }

    @Override
    protected void writeInternal(ObjectDataOutput out) throws IOException {
        super.writeInternal(out);
        out.writeInt(elements.size());
        for (Data element : elements) {
            out.writeData(element);
        }
    }

    @Override
    protected void readInternal(ObjectDataInput in) throws IOException {
        super.readInternal(in);
        // The count comes first because writeInternal wrote it first. A count of zero gives an
        // empty list, and performAction then receives an empty collection.
        int size = in.readInt();
        elements = new ArrayList<Data>(size);
        for (int i = 0; i < size; ++i) {
            elements.add(in.readData());
        }
    }
}
