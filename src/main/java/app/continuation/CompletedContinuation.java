/*
 * Immutable record of how a cancellable continuation completed: a result plus an optional cancel
 * handler, an optional cancellation callback, an idempotentResume value and the cancel cause.
 * Instances compare, hash and print by all five fields, and a changed record is made only by
 * building a new one through copy. isCancelled is derived solely from cancelCause, and
 * dispatchCancellation passes a cause to both stored callbacks through the given
 * CancellableContinuationImpl.
 */
package app.continuation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.CancellableContinuationImpl;

final class CompletedContinuation {
    public final Throwable cancelCause;
    public final CancelHandler cancelHandler;
    public final Object idempotentResume;
    public final Function1<Throwable, Unit> onCancellation;
    public final Object result;

    public CompletedContinuation(Object result, CancelHandler cancelHandler, Function1<Throwable, Unit> onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    // Bits of mask select which values are taken from the source instead of the arguments.
    public static CompletedContinuation copy$default(CompletedContinuation source, Object result, CancelHandler cancelHandler, Function1<Throwable, Unit> onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object unused) {
        // Bit 1 is result, 2 cancelHandler, 4 onCancellation, 8 idempotentResume and 16
        // cancelCause; for example mask 17 takes result and cancelCause from source and the other
        // three from the arguments. The final parameter is never read.
        if ((mask & 1) != 0) {
            result = source.result;
        }
        if ((mask & 2) != 0) {
            cancelHandler = source.cancelHandler;
        }
        if ((mask & 4) != 0) {
            onCancellation = source.onCancellation;
        }
        if ((mask & 8) != 0) {
            idempotentResume = source.idempotentResume;
        }
        if ((mask & 16) != 0) {
            cancelCause = source.cancelCause;
        }
        // Even with mask 31 this builds a new object holding the source's values rather than
        // returning source itself.
        return source.copy(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final CompletedContinuation copy(Object result, CancelHandler cancelHandler, Function1<Throwable, Unit> onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    @Override
    public boolean equals(Object other) {
        // The same reference returns true at once; otherwise only another CompletedContinuation
        // whose five fields are all pairwise equal matches.
        if (this != other) {
            if (!(other instanceof CompletedContinuation)) {
                return false;
            }
            CompletedContinuation completedContinuation = (CompletedContinuation) other;
            // Intrinsics.areEqual is null-safe, so two null fields count as equal and a null never
            // equals a non-null value.
            if (!Intrinsics.areEqual(this.result, completedContinuation.result) || !Intrinsics.areEqual(this.cancelHandler, completedContinuation.cancelHandler) || !Intrinsics.areEqual(this.onCancellation, completedContinuation.onCancellation) || !Intrinsics.areEqual(this.idempotentResume, completedContinuation.idempotentResume) || !Intrinsics.areEqual(this.cancelCause, completedContinuation.cancelCause)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isCancelled() {
        return this.cancelCause != null;
    }

    @Override
    public int hashCode() {
        Object result = this.result;
        int causeHash = 0;
        // A 31-multiplier fold in which null fields contribute 0: all fields null gives 0, and a
        // result whose hash is 7 with the rest null gives 7 * 31^4 = 6464647.
        int hashCode = (result == null ? 0 : result.hashCode()) * 31;
        CancelHandler handler = this.cancelHandler;
        int hashCode2 = (hashCode + (handler == null ? 0 : handler.hashCode())) * 31;
        Function1<Throwable, Unit> cancellation = this.onCancellation;
        int hashCode3 = (hashCode2 + (cancellation == null ? 0 : cancellation.hashCode())) * 31;
        Object resume = this.idempotentResume;
        int hashCode4 = (hashCode3 + (resume == null ? 0 : resume.hashCode())) * 31;
        Throwable cause = this.cancelCause;
        if (cause != null) {
            causeHash = cause.hashCode();
        }
        return hashCode4 + causeHash;
    }

    @Override
    public String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }

    // Bits of mask select which values default to null.
    public CompletedContinuation(Object result, CancelHandler cancelHandler, Function1<Throwable, Unit> onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultConstructorMarker marker) {
        // Bit 1 is not examined, so result is always kept as given; mask 30 yields a record
        // holding only the result, with the other four fields null.
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, (mask & 8) != 0 ? null : idempotentResume, (mask & 16) != 0 ? null : cancelCause);
    }

    public final void dispatchCancellation(CancellableContinuationImpl<?> continuation, Throwable cause) {
        // Both callbacks may run, cancelHandler first; a missing one is skipped, so a record with
        // neither does nothing.
        CancelHandler handler = this.cancelHandler;
        if (handler != null) {
            continuation.callCancelHandler(handler, cause);
        }
        Function1<Throwable, Unit> cancellation = this.onCancellation;
        if (cancellation != null) {
            continuation.callOnCancellation(cancellation, cause);
        }
    }
}
