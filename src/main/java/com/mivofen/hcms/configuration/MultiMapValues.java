/*
 * Carries a resolved collection of configuration strings and a flag telling whether they came from
 * file defaults. It serializes itself through Hazelcast's DataSerializable as the flag, a length
 * prefix and then each string.
 */
package com.mivofen.hcms.configuration;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiMapValues implements DataSerializable {
    private boolean isDefault = true;
    private Collection<String> values = null;
        
    public boolean isIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Collection<String> getValues() {
        return values;
    }

    public void setValues(Collection<String> values) {
        this.values = values;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeBoolean(isDefault);
        
        // -1 marks a null collection
        int size = values == null ? -1 : values.size();
        out.writeInt(size);
        // An empty collection writes size 0 and no strings, which reads back as an empty list
        // rather than null.
        if (size > 0) {
            for (String next : values) {
                out.writeUTF(next);
            }
        }
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        isDefault = in.readBoolean();
        
        int size = in.readInt();
        if (size == -1) {
            values = null;
        } else {
            // Values always come back as an ArrayList, whatever collection type was written, in
            // the order the writer iterated them.
            List<String> list = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                list.add(in.readUTF());
            }
            values = list;

        }
    }     
}
