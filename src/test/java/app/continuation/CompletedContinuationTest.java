/*
 * Tests CompletedContinuation as a value holding five fields in a fixed order: result,
 * cancelHandler, onCancellation, idempotentResume and cancelCause. The shared fixture values build
 * one source instance with every field non-null, so each test can see which fields a call keeps,
 * replaces or nulls. The two masked entry points read bits 1, 2, 4, 8 and 16 as those five fields
 * in that order: copy$default takes a field from source where its bit is set, and the masked
 * constructor nulls it. Equality, hashing, toString, isCancelled and dispatchCancellation are
 * checked against the same fields.
 */
package app.continuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static kotlinx.coroutines.CancelHandlers.handler;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.CancellableContinuationImpl;
import org.junit.Test;

public class CompletedContinuationTest {
    /**
     * Handlers made from separate lambdas compare unequal, so this one instance must be reused
     * wherever a test expects equality.
     */
    private final CancelHandler handler = handler(cause -> { });
    private final Function1<Throwable, Unit> onCancel = cause -> Unit.INSTANCE;
    private final Throwable cause = new IllegalStateException("c");
    /**
     * No field is null here, so nulling or replacing any one of them changes the result of equals.
     */
    private final CompletedContinuation source =
            new CompletedContinuation("r", handler, onCancel, "i", cause);

    @Test
    public void copyDefaultTakesMaskedValuesFromSource() {
        // Each replacement differs from its source field, so every expected instance shows, field
        // by field, which side the value came from.
        CancelHandler otherHandler = handler(c -> { });
        Function1<Throwable, Unit> otherOnCancel = c -> Unit.INSTANCE;
        Throwable otherCause = new RuntimeException("o");
        // Mask 0 takes every argument; the last parameter is ignored.
        CompletedContinuation all = CompletedContinuation.copy$default(source, "R", otherHandler,
                otherOnCancel, "I", otherCause, 0, "ignored");
        assertEquals(new CompletedContinuation("R", otherHandler, otherOnCancel, "I", otherCause), all);
        // Mask 20 = 4 + 16: onCancellation and cancelCause come from source.
        assertEquals(new CompletedContinuation("R", otherHandler, onCancel, "I", cause),
                CompletedContinuation.copy$default(source, "R", otherHandler, otherOnCancel, "I",
                        otherCause, 20, null));
        // Mask 11 = 1 + 2 + 8: result, cancelHandler and idempotentResume come from source.
        assertEquals(new CompletedContinuation("r", handler, otherOnCancel, "i", otherCause),
                CompletedContinuation.copy$default(source, "R", otherHandler, otherOnCancel, "I",
                        otherCause, 11, null));
        // Mask 31 is an equal copy, a new instance; source is left unchanged.
        CompletedContinuation same = CompletedContinuation.copy$default(source, null, null, null,
                null, null, 31, null);
        assertEquals(source, same);
        assertNotSame(source, same);
        assertEquals(new CompletedContinuation("r", handler, onCancel, "i", cause), source);
        // copy builds a new instance from exactly its arguments.
        assertEquals(new CompletedContinuation(null, null, null, null, null),
                source.copy(null, null, null, null, null));
    }

    /**
     * Unlike copy$default, set bits here null fields rather than fill them from elsewhere, and the
     * trailing argument is passed as null throughout.
     */
    @Test
    public void maskedConstructorNullsMaskedFieldsButNeverResult() {
        // Mask 30 keeps only result.
        assertEquals(new CompletedContinuation("r", null, null, null, null),
                new CompletedContinuation("r", handler, onCancel, "i", cause, 30, null));
        // Bit 1 is never tested, so result survives mask 31 and mask 1 changes nothing.
        assertEquals(new CompletedContinuation("r", null, null, null, null),
                new CompletedContinuation("r", handler, onCancel, "i", cause, 31, null));
        assertEquals(source, new CompletedContinuation("r", handler, onCancel, "i", cause, 1, null));
        // Mask 10 = 2 + 8 nulls cancelHandler and idempotentResume only.
        assertEquals(new CompletedContinuation("r", null, onCancel, null, cause),
                new CompletedContinuation("r", handler, onCancel, "i", cause, 10, null));
    }

    @Test
    public void equalsHashCodeAndToStringCoverAllFiveFields() {
        // The two strings are new objects, so equality and hashing must compare result and
        // idempotentResume by value, not by identity.
        CompletedContinuation twin =
                new CompletedContinuation(new String("r"), handler, onCancel, new String("i"), cause);
        assertEquals(source, twin);
        assertEquals(source.hashCode(), twin.hashCode());
        assertEquals(new CompletedContinuation(null, null, null, null, null),
                new CompletedContinuation(null, null, null, null, null));
        // Null and an object of another type both give false instead of throwing.
        assertFalse(source.equals(null));
        assertFalse(source.equals("r"));
        // Any one field differing, or null against non-null, breaks equality.
        CompletedContinuation[] variants = {
            new CompletedContinuation("x", handler, onCancel, "i", cause),
            new CompletedContinuation("r", handler(c -> { }), onCancel, "i", cause),
            new CompletedContinuation("r", handler, c -> Unit.INSTANCE, "i", cause),
            new CompletedContinuation("r", handler, onCancel, "x", cause),
            new CompletedContinuation("r", handler, onCancel, "i", new RuntimeException()),
            new CompletedContinuation(null, handler, onCancel, "i", cause),
            new CompletedContinuation("r", handler, onCancel, "i", null),
        };
        // Each pair is checked both ways, so the null-result and null-cause variants test null
        // against non-null from each side.
        for (CompletedContinuation variant : variants) {
            assertNotEquals(source, variant);
            assertNotEquals(variant, source);
        }
        // Fields combine with multiplier 31 in order; null fields add 0.
        int expected = ((("r".hashCode() * 31 + handler.hashCode()) * 31 + onCancel.hashCode())
                * 31 + "i".hashCode()) * 31 + cause.hashCode();
        // With every field set, the source's hash must equal this fold; swapping any two fields in
        // it would give a different expected value, so the field order is fixed by this check.
        assertEquals(expected, source.hashCode());
        // All fields null fold to 0, since each step is 0 * 31 + 0.
        assertEquals(0, new CompletedContinuation(null, null, null, null, null).hashCode());
        // Fields print in constructor order, nulls as null and the cause through its own toString.
        assertEquals("CompletedContinuation(result=r, cancelHandler=null, onCancellation=null, "
                        + "idempotentResume=i, cancelCause=" + cause + ")",
                new CompletedContinuation("r", null, null, "i", cause).toString());
    }

    @Test
    public void cancelledOnlyWithACause() {
        // Source is cancelled even though it also holds a result: only cancelCause decides.
        assertTrue(source.isCancelled());
        assertTrue(new CompletedContinuation(null, null, null, null, cause).isCancelled());
        assertFalse(new CompletedContinuation("r", handler, onCancel, "i", null).isCancelled());
    }

    /**
     * dispatchCancellation takes its cause as an argument and calls whichever of cancelHandler and
     * onCancellation are present, the handler first.
     */
    @Test
    public void dispatchCancellationRunsHandlerThenOnCancellationWithTheGivenCause() {
        List<Object> calls = new ArrayList<>();
        CancelHandler recordingHandler = handler(c -> calls.add("handler:" + c.getMessage()));
        Function1<Throwable, Unit> recordingOnCancel = c -> {
            calls.add("onCancellation:" + c.getMessage());
            return Unit.INSTANCE;
        };
        // The continuation only travels through dispatchCancellation; its delegate does nothing
        // and its context is empty, since neither recording callback reads it.
        CancellableContinuationImpl<Object> continuation = new CancellableContinuationImpl<>(
                new Continuation<Object>() {
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    public void resumeWith(Object result) {
                    }
                }, 1);
        // Its message differs from the stored cause's, so the recorded strings prove which cause
        // was passed.
        Throwable given = new RuntimeException("given");
        // Both run in order with the given cause, not the stored one.
        new CompletedContinuation("r", recordingHandler, recordingOnCancel, null, cause)
                .dispatchCancellation(continuation, given);
        assertEquals(List.of("handler:given", "onCancellation:given"), calls);
        // A null one is skipped, and no stored cause is needed.
        calls.clear();
        new CompletedContinuation("r", null, recordingOnCancel, null, null)
                .dispatchCancellation(continuation, given);
        new CompletedContinuation("r", recordingHandler, null, null, null)
                .dispatchCancellation(continuation, given);
        // With both callbacks null nothing receives the continuation, so null is accepted there.
        new CompletedContinuation("r", null, null, null, null).dispatchCancellation(null, given);
        // Each call records only its one non-null callback, so the list order is the call order.
        assertEquals(List.of("onCancellation:given", "handler:given"), calls);
    }
}
