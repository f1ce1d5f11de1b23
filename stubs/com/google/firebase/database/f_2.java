// Stand-in for com.google.firebase.database.MutableData (Firebase Realtime Database, obfuscated
// as f_2): the value a transaction works on. b() is getValue(), c(value) setValue(value).
package com.google.firebase.database;

public class f_2 {
    Object value;

    f_2(Object value) {
        this.value = value;
    }

    public Object b() {
        return c_2.plain(value);
    }

    public void c(Object value) {
        this.value = c_2.normalize(value);
    }
}
