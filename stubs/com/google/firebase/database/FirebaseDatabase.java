// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one
// in-memory tree shared by the whole process, so clients in one process see each other's writes.
// Each write replaces the
// nodes along its path (nodes are never changed in place), then every listener whose location
// changed is told on the main looper. .info/connected is true and .info/serverTimeOffset is 0.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    // Children are ordered as the database orders keys: 32-bit integer keys first by value, then the rest as text.
    static final Comparator<String> KEY_ORDER = (x, y) -> {
        Integer a = intKey(x), b = intKey(y);
        if (a != null && b != null) return a.compareTo(b);
        if (a != null) return -1;
        if (b != null) return 1;
        return x.compareTo(y);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root = initialRoot();
    private final List<Registration> registrations = new ArrayList<>();
    private long pushCount;

    private static final class Registration {
        final List<String> path;
        final Object listener; // ValueEventListener or ChildEventListener

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** For tests: empties the tree and drops every listener. */
    public static void reset() {
        FirebaseDatabase db = getInstance();
        synchronized (db) {
            db.root = initialRoot();
            db.registrations.clear();
        }
    }

    private static Object initialRoot() {
        Map<String, Object> info = new TreeMap<>(KEY_ORDER);
        info.put("connected", Boolean.TRUE);
        info.put("serverTimeOffset", 0L);
        Map<String, Object> root = new TreeMap<>(KEY_ORDER);
        root.put(".info", info);
        return root;
    }

    synchronized Object read(List<String> path) {
        return get(root, path);
    }

    synchronized void set(List<String> path, Object value) {
        commit(put(root, path, 0, normalize(value)));
    }

    synchronized void update(List<String> path, Map<String, Object> values) {
        Object next = root;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            next = put(next, concat(path, split(e.getKey())), 0, normalize(e.getValue()));
        }
        commit(next);
    }

    void transact(List<String> path, final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot snapshot;
        synchronized (this) {
            // doTransaction runs once, on the calling thread, against the value stored now, while
            // Firebase may run it several times, the first time often with a null or cached value;
            // the completion here never carries an error.
            Transaction.Result result = handler.doTransaction(new MutableData(get(root, path)));
            committed = result.data != null;
            if (committed) commit(put(root, path, 0, result.data.value));
            snapshot = new DataSnapshot(keyOf(path), get(root, path));
        }
        post(() -> handler.onComplete(null, committed, snapshot));
    }

    synchronized void listen(List<String> path, Object listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        // onCancelled is never called here, whereas Firebase calls it when a read is refused, for
        // example by its security rules.
        deliver(r, null, get(root, path));
    }

    synchronized void unlisten(List<String> path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    // A push key: 8 characters of the current time, then 12 of a counter, so keys sort in the order they were made.
    synchronized String pushKey() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        long n = pushCount++;
        // The last 12 characters count up across the process, where Firebase fills them with
        // random characters, so keys made here follow one another in sequence.
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (n % 64));
            n /= 64;
        }
        return new String(key);
    }

    private void commit(Object next) {
        Object before = root;
        root = next;
        for (Registration r : new ArrayList<>(registrations)) {
            Object was = get(before, r.path);
            Object now = get(next, r.path);
            if (!Objects.equals(was, now)) deliver(r, was, now);
        }
    }

    private void deliver(final Registration r, Object was, Object now) {
        if (r.listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(keyOf(r.path), now);
            post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            return;
        }
        final ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> old = children(was);
        Map<String, Object> cur = children(now);
        String previous = null;
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            final DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
            final String prev = previous;
            if (!old.containsKey(e.getKey())) post(r, () -> listener.onChildAdded(child, prev));
            else if (!old.get(e.getKey()).equals(e.getValue())) post(r, () -> listener.onChildChanged(child, prev));
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!cur.containsKey(e.getKey())) {
                final DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
                post(r, () -> listener.onChildRemoved(child));
            }
        }
    }

    // Runs the event on the main looper unless the listener was removed in the meantime.
    private void post(final Registration r, final Runnable event) {
        post(() -> {
            boolean registered;
            synchronized (this) {
                registered = registrations.contains(r);
            }
            if (registered) event.run();
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    // The value as callers get it: maps become fresh HashMaps, so the tree cannot be changed through them.
    static Object plain(Object node) {
        // Children keyed 0, 1, 2 ... come back here as a map, where Firebase's getValue may give
        // them back as a List.
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) copy.put(e.getKey(), plain(e.getValue()));
        return copy;
    }

    // The value as the database stores it: whole numbers as Long, fractions as Double, maps ordered by key, empty maps as nothing.
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Lists and other objects are rejected here; Firebase stores a List as children keyed by
        // index and a plain object by its bean properties.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    static List<String> concat(List<String> path, List<String> more) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(more);
        return keys;
    }

    static String keyOf(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static Integer intKey(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
