// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore): merge() is the only
// option the code asks for, so a write with SetOptions always merges.
package com.google.firebase.firestore;

public class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
