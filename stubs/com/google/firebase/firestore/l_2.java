// Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore, obfuscated as l_2):
// c() is serverTimestamp() (the write time), b(n) is increment(n) (added to the stored number).
package com.google.firebase.firestore;

import java.util.Date;

public class l_2 {
    private final Long increment;

    private l_2(Long increment) {
        this.increment = increment;
    }

    public static l_2 c() {
        return new l_2(null);
    }

    public static l_2 b(long n) {
        return new l_2(n);
    }

    Object apply(Object stored) {
        if (increment == null) return new Date();
        if (stored instanceof Double || stored instanceof Float) return ((Number) stored).doubleValue() + increment;
        if (stored instanceof Number) return ((Number) stored).longValue() + increment;
        return increment;
    }
}
