/*
 * Static wrappers delegating null-safe equality and varargs hashing to java.util.Objects.
 */
package app.log;

import java.util.Objects;

public abstract class ObjectHelper {
    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
