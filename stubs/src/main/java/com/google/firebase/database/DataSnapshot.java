/*
 * Stand-in (stubs/) for com.google.firebase.database.DataSnapshot (not served): the data read at
 * a location of the stand-in database (a JSON value); an object value is read into a class by its
 * public fields of the same names.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reads data at one location of a JSON file, unlike Firebase, which reads from its server.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // Keys sort as plain strings, so "10" comes before "9"; Firebase puts integer-like
            // keys first, in numeric order.
            Collections.sort(keys);
            for (String key : keys) {
                children.add(new DataSnapshot(((JSONObject) value).opt(key)));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (valueType.isInstance(value)) {
            return (T) value;
        }
        if (!(value instanceof JSONObject)) {
            return null;
        }
        try {
            T obj = valueType.getDeclaredConstructor().newInstance();
            // Only public fields are set, with no setters, no type conversion and no nested
            // objects, unlike Firebase's mapper.
            for (Field f : valueType.getFields()) {
                Object v = ((JSONObject) value).opt(f.getName());
                if (v instanceof Number && f.getType() == int.class) {
                    f.setInt(obj, ((Number) v).intValue());
                } else if (v instanceof Number && f.getType() == long.class) {
                    f.setLong(obj, ((Number) v).longValue());
                } else if (v != null && f.getType().isInstance(v)) {
                    f.set(obj, v);
                }
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
