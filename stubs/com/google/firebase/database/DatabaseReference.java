// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path
// into the process-wide tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(db, FirebaseDatabase.concat(path, FirebaseDatabase.split(childPath)));
    }

    public DatabaseReference push() {
        return new DatabaseReference(db, FirebaseDatabase.concat(path, Collections.singletonList(db.pushKey())));
    }

    public String getKey() {
        return FirebaseDatabase.keyOf(path);
    }

    public Task<Void> setValue(Object value) {
        db.set(path, value);
        return done();
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        db.update(path, update);
        return done();
    }

    public Task<Void> removeValue() {
        db.set(path, null);
        return done();
    }

    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        source.setResult(new DataSnapshot(getKey(), db.read(path)));
        return source.getTask();
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.transact(path, handler);
    }

    /**
     * The task returned by each write is already complete when the call returns, so its listeners
     * run on the next main-looper turn, while the real write task completes only once the server
     * has acknowledged the write.
     */
    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
