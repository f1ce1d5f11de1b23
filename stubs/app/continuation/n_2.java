// Stand-in for kotlinx.coroutines.CancellableContinuationImpl (minified as app.continuation.n_2),
// only the two calls CompletedContinuation.dispatchCancellation makes: m is callCancelHandler,
// n is callOnCancellation; each hands the cause to the handler it is given.
package app.continuation;

public class n_2 {
    public void m(k_2 handler, Throwable cause) {
        handler.invoke(cause);
    }

    public void n(d5.l_2 onCancellation, Throwable cause) {
        onCancellation.invoke(cause);
    }
}
