/*
 * Builds empty shared-set operation instances from numeric type ids so Hazelcast can deserialize
 * them. The runtime reads the factory id and type id from the stream, calls create, and then lets
 * the new operation read its own fields. The constants serve as wire identifiers, so every member
 * that sends an id and every member that decodes it must agree on the same mapping.
 */
package com.mivofen.hcms.sharedset;

import com.hazelcast.nio.serialization.IdentifiedDataSerializable;
import com.mivofen.hcms.hazelcast.IdentifiedDataSerializableFactory;
import com.mivofen.hcms.sharedset.operation.AddAllOperation;
import com.mivofen.hcms.sharedset.operation.AddOperation;
import com.mivofen.hcms.sharedset.operation.ClearOperation;
import com.mivofen.hcms.sharedset.operation.OwnedElementsOperation;
import com.mivofen.hcms.sharedset.operation.RemoveAllOperation;
import com.mivofen.hcms.sharedset.operation.RemoveOperation;
import com.mivofen.hcms.sharedset.operation.RetainAllOperation;

public class SharedSetDataSerializableFactory implements IdentifiedDataSerializableFactory {

    public static final int F_ID = 1;

    /**
     * Type ids are written into serialized operations. Renumbering one would make members with
     * differing mappings decode a different operation.
     */
    public static final int ADD_ALL_OPERATION = 0;
    public static final int ADD_OPERATION = 1;
    public static final int CLEAR_OPERATION = 2;
    public static final int OWNED_ELEMENTS_OPERATION = 3;
    public static final int REMOVE_ALL_OPERATION = 4;
    public static final int REMOVE_OPERATION = 5;
    public static final int RETAIN_ALL_OPERATION = 6;

    @Override
    public IdentifiedDataSerializable create(int typeId) {
        // The diamond leaves the element type unbound, since element values travel as serialized
        // Data.
        switch (typeId) {
            case ADD_ALL_OPERATION:
                return new AddAllOperation<>();
            case ADD_OPERATION:
                return new AddOperation<>();
            case CLEAR_OPERATION:
                return new ClearOperation<>();
            case OWNED_ELEMENTS_OPERATION:
                return new OwnedElementsOperation<>();
            case REMOVE_ALL_OPERATION:
                return new RemoveAllOperation<>();
            case REMOVE_OPERATION:
                return new RemoveOperation<>();
            case RETAIN_ALL_OPERATION:
                return new RetainAllOperation<>();
        }
        // An unknown type id yields null rather than an exception.
        return null;
    }

    @Override
    public int getFactoryId() {
        return F_ID;
    }
}
