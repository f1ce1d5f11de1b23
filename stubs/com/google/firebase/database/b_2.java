// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, obfuscated
// as b_2): a path into the process-wide tree of c_2. k(path) is child, n() push, l() getKey,
// r(value) setValue, t(map) updateChildren, o() removeValue, d() get, c/i add/removeEventListener
// (ValueEventListener), a/h add/removeEventListener (ChildEventListener), p(handler) runTransaction.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class b_2 {
    private final c_2 db;
    private final List<String> path;

    b_2(c_2 db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public b_2 k(String childPath) {
        return new b_2(db, c_2.concat(path, c_2.split(childPath)));
    }

    public b_2 n() {
        return new b_2(db, c_2.concat(path, Collections.singletonList(db.pushKey())));
    }

    public String l() {
        return c_2.keyOf(path);
    }

    public Task<Void> r(Object value) {
        db.set(path, value);
        return done();
    }

    public Task<Void> t(Map<String, Object> update) {
        db.update(path, update);
        return done();
    }

    public Task<Void> o() {
        db.set(path, null);
        return done();
    }

    public Task<a_2> d() {
        TaskCompletionSource<a_2> source = new TaskCompletionSource<>();
        source.setResult(new a_2(l(), db.read(path)));
        return source.getTask();
    }

    public k2.i_2 c(k2.i_2 listener) {
        db.listen(path, listener);
        return listener;
    }

    public k2.a_2 a(k2.a_2 listener) {
        db.listen(path, listener);
        return listener;
    }

    public void i(k2.i_2 listener) {
        db.unlisten(path, listener);
    }

    public void h(k2.a_2 listener) {
        db.unlisten(path, listener);
    }

    public void p(h_2.b_2 handler) {
        db.transact(path, handler);
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
