// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, obfuscated as h_2):
// the fields a document held when it was read. b() is exists(), i(field) is getString(field).
package com.google.firebase.firestore;

import java.util.Map;

public class h_2 {
    private final Map<String, Object> fields;

    h_2(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean b() {
        return fields != null;
    }

    public String i(String field) {
        Object value = fields == null ? null : fields.get(field);
        if (value == null || value instanceof String) return (String) value;
        throw new RuntimeException("Field '" + field + "' is not a String");
    }
}
