/*
 * Checks ObjectHelper's equal as null-aware value equality and hash as an order-sensitive fold of
 * its arguments that matches Arrays.hashCode.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ObjectHelperTest {
    @Test
    public void equalIsNullAwareValueEquality() {
        assertTrue(ObjectHelper.equal(null, null));
        assertFalse(ObjectHelper.equal(null, "a"));
        assertFalse(ObjectHelper.equal("a", null));
        assertTrue(ObjectHelper.equal("a", new String("a")));
        assertFalse(ObjectHelper.equal("a", "b"));
    }

    @Test
    public void hashCombinesTheElementsInOrder() {
        // The varargs array is hashed element by element, not as one object.
        assertEquals(Arrays.hashCode(new Object[] {"a", 2, null}), ObjectHelper.hash("a", 2, null));
        assertEquals(ObjectHelper.hash("a", 2), ObjectHelper.hash(new String("a"), 2));
        // Order matters: (1, 2) folds to 31 * (31 * 1 + 1) + 2 = 994, and (2, 1) to 31 * 33 + 1 =
        // 1024.
        assertNotEquals(ObjectHelper.hash(1, 2), ObjectHelper.hash(2, 1));
        // No arguments leave the fold at its start value 1.
        assertEquals(1, ObjectHelper.hash());
    }
}
