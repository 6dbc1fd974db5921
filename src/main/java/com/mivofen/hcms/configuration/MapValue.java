/*
 * Carries one resolved configuration string and a flag telling whether it came from file defaults
 * rather than the cluster. It serializes itself through Hazelcast's DataSerializable.
 */
package com.mivofen.hcms.configuration;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;

public class MapValue implements DataSerializable {
    /**
     * A fresh instance reads as a default with no value.
     */
    private boolean isDefault = true;
    private String value = null;
    
    public boolean isIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // readData must read the fields in exactly this order: the flag, then the string.
        out.writeBoolean(isDefault);
        out.writeUTF(value);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        isDefault = in.readBoolean();
        value = in.readUTF();
    }    
}
