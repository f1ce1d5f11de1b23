// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, obfuscated
// as a_2): the value at one key as it was when read. h(type) is getValue(Class), g() getValue(),
// e() getKey(), d() getChildren(), b(path) child(path).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a_2 {
    private final String key;
    private final Object node;

    a_2(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public <T> T h(Class<T> type) {
        Object value = g();
        if (value instanceof Number) {
            if (type == Long.class) value = ((Number) value).longValue();
            else if (type == Double.class) value = ((Number) value).doubleValue();
        }
        return type.cast(value);
    }

    public Object g() {
        return c_2.plain(node);
    }

    public String e() {
        return key;
    }

    public Iterable<a_2> d() {
        List<a_2> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : c_2.children(node).entrySet()) children.add(new a_2(e.getKey(), e.getValue()));
        return children;
    }

    public a_2 b(String path) {
        List<String> keys = c_2.split(path);
        return new a_2(keys.isEmpty() ? key : c_2.keyOf(keys), c_2.get(node, keys));
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + g() + " }";
    }
}
