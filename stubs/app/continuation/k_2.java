// Stand-in for kotlinx.coroutines.CancelHandler (minified as app.continuation.k_2): a handler
// that is given the cause when its continuation is cancelled.
package app.continuation;

public interface k_2 {
    void invoke(Throwable cause);
}
