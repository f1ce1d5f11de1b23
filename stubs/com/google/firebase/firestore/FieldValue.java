// Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore): serverTimestamp() is the
// write time, increment(n) is added to the stored number.
package com.google.firebase.firestore;

import java.util.Date;

public class FieldValue {
    private final Long increment;

    private FieldValue(Long increment) {
        this.increment = increment;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }

    Object apply(Object stored) {
        if (increment == null) return new Date();
        if (stored instanceof Double || stored instanceof Float) return ((Number) stored).doubleValue() + increment;
        if (stored instanceof Number) return ((Number) stored).longValue() + increment;
        return increment;
    }
}
