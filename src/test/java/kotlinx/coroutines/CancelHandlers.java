package kotlinx.coroutines;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Test helper: the library's own cancel handler that runs a function. Java cannot subclass
// CancelHandler (its invoke returns void where Function1's returns Unit), so tests make one here.
public final class CancelHandlers {
    private CancelHandlers() {
    }

    public static CancelHandler invoking(Function1<? super Throwable, Unit> body) {
        return new InvokeOnCancel(body);
    }
}
