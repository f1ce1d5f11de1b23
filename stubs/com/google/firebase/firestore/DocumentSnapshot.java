// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): the fields a
// document held when it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getString(String field) {
        Object value = fields == null ? null : fields.get(field);
        if (value == null || value instanceof String) return (String) value;
        throw new RuntimeException("Field '" + field + "' is not a String");
    }
}
