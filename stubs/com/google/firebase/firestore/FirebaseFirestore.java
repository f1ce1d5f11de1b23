// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): an in-memory
// document store shared by the process.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    // "collection/document" -> fields
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** For tests: forgets every document. */
    public static void reset() {
        FirebaseFirestore store = getInstance();
        synchronized (store) {
            store.documents.clear();
        }
    }
}
