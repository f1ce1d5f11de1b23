// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore, obfuscated as x_2):
// c() is merge(), the only option the code asks for, so a write with an x_2 always merges.
package com.google.firebase.firestore;

public class x_2 {
    private x_2() {
    }

    public static x_2 c() {
        return new x_2();
    }
}
