// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore; the code never
// names this type, only calls it). Writes resolve FieldValue values against the stored document;
// ints are stored as longs and floats as doubles, as Firestore stores them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        final Map<String, Object> fields;
        synchronized (store) {
            Map<String, Object> stored = store.documents.get(path);
            fields = stored == null ? null : new HashMap<>(stored);
        }
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        source.setResult(new DocumentSnapshot(fields));
        return source.getTask();
    }

    public Task<Void> set(Map<String, Object> data) {
        return write(data, false);
    }

    /**
     * Ignores options and always merges; Firestore honours them, e.g. mergeFields writes only the
     * named fields.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return write(data, true);
    }

    private Task<Void> write(Map<String, Object> data, boolean merge) {
        synchronized (store) {
            Map<String, Object> old = merge ? store.documents.get(path) : null;
            Map<String, Object> fields = old != null ? new HashMap<>(old) : new HashMap<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Object value = e.getValue();
                if (value instanceof FieldValue) value = ((FieldValue) value).apply(old == null ? null : old.get(e.getKey()));
                else if (value instanceof Integer || value instanceof Short || value instanceof Byte) value = ((Number) value).longValue();
                else if (value instanceof Float) value = ((Number) value).doubleValue();
                // When merging, a map value replaces the stored map whole; Firestore's merge
                // combines nested maps field by field.
                fields.put(e.getKey(), value);
            }
            store.documents.put(path, fields);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
