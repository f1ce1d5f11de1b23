// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore; the code never
// names this type, only calls it).
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(store, path + "/" + documentId);
    }
}
