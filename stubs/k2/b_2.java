// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, obfuscated
// as k2.b_2): only a parameter type; the in-memory database never fails, so none is ever made.
package k2;

public class b_2 {
    private b_2() {
    }
}
