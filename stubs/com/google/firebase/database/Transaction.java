// Stand-in for com.google.firebase.database.Transaction (Firebase Realtime Database): success(data)
// or abort() ends a Handler's doTransaction with a Result.
package com.google.firebase.database;

public class Transaction {
    private Transaction() {
    }

    public static Result success(MutableData data) {
        return new Result(data);
    }

    public static Result abort() {
        return new Result(null);
    }

    public interface Handler {
        Result doTransaction(MutableData data);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot);
    }

    public static class Result {
        final MutableData data; // null when aborted

        private Result(MutableData data) {
            this.data = data;
        }
    }
}
