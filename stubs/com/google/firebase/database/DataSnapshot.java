// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): the value
// at one key as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public <T> T getValue(Class<T> type) {
        Object value = getValue();
        if (value instanceof Number) {
            if (type == Long.class) value = ((Number) value).longValue();
            else if (type == Double.class) value = ((Number) value).doubleValue();
        }
        // This only casts, after widening numbers to Long or Double, so any other target type,
        // such as a bean class that the real DataSnapshot would fill from a map, throws
        // ClassCastException here.
        return type.cast(value);
    }

    public Object getValue() {
        return FirebaseDatabase.plain(node);
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(node).entrySet()) children.add(new DataSnapshot(e.getKey(), e.getValue()));
        return children;
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.split(path);
        return new DataSnapshot(keys.isEmpty() ? key : FirebaseDatabase.keyOf(keys), FirebaseDatabase.get(node, keys));
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
