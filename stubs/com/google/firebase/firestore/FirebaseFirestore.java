// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, obfuscated
// member names as the code calls them): an in-memory document store shared by the process.
// f() is getInstance(), a(path) is collection(path).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    // "collection/document" -> fields
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore f() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference a(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** For tests: forgets every document. */
    public static void reset() {
        FirebaseFirestore store = f();
        synchronized (store) {
            store.documents.clear();
        }
    }
}
