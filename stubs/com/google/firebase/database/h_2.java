// Stand-in for com.google.firebase.database.Transaction (Firebase Realtime Database, obfuscated
// as h_2): b(data) is success(data), a() abort(); the nested b_2 is Transaction.Handler
// (b = doTransaction, a = onComplete) and c_2 is Transaction.Result.
package com.google.firebase.database;

public class h_2 {
    private h_2() {
    }

    public static c_2 b(f_2 data) {
        return new c_2(data);
    }

    public static c_2 a() {
        return new c_2(null);
    }

    public interface b_2 {
        c_2 b(f_2 data);

        void a(k2.b_2 error, boolean committed, a_2 snapshot);
    }

    public static class c_2 {
        final f_2 data; // null when aborted

        private c_2(f_2 data) {
            this.data = data;
        }
    }
}
