package kotlinx.coroutines;

import java.util.function.Consumer;

import kotlin.Unit;

// Test helper: the library's own cancel handler that runs a function. Java cannot subclass
// CancelHandler (its invoke returns void where Function1's returns Unit), so tests make one here.
public final class CancelHandlers {
    private CancelHandlers() {
    }

    public static CancelHandler handler(Consumer<Throwable> body) {
        return new InvokeOnCancel(cause -> {
            body.accept(cause);
            return Unit.INSTANCE;
        });
    }
}
