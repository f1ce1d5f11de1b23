// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database,
// obfuscated as k2.i_2): b is onDataChange, a onCancelled.
package k2;

public interface i_2 {
    void b(com.google.firebase.database.a_2 snapshot);

    void a(b_2 error);
}
