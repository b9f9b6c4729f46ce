package com.lanretro.starmobile.beryllium;

import android.util.SparseArray;

/**
 * Field values keyed by field id, each checked against the type its subclass gives for it.
 */
public abstract class TypedFieldStore {
    private final SparseArray fieldTypes;
    private final SparseArray values = new SparseArray();

    protected TypedFieldStore(SparseArray fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public Object get(int field) {
        return this.values.get(field);
    }

    /**
     * Null is allowed for any field; any other value must be of the field's type.
     */
    public void set(int field, Object value) {
        Class type = (Class) this.fieldTypes.get(field);
        if (value != null && (type == null || !type.isInstance(value))) {
            throw new IllegalArgumentException("invalid field value, field is " + field
                    + ", value is " + value);
        }
        this.values.put(field, value);
    }
}
