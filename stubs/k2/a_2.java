// Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database,
// obfuscated as k2.a_2): c is onChildAdded, e onChildRemoved, a onCancelled; b is taken as
// onChildChanged and d as onChildMoved (the code leaves both empty). The stand-in never moves
// children, so d is never called.
package k2;

public interface a_2 {
    void c(com.google.firebase.database.a_2 snapshot, String previousChildName);

    void b(com.google.firebase.database.a_2 snapshot, String previousChildName);

    void d(com.google.firebase.database.a_2 snapshot, String previousChildName);

    void e(com.google.firebase.database.a_2 snapshot);

    void a(b_2 error);
}
