// Stand-in for kotlin.jvm.functions.Function1 (minified as d5.l_2), in its erased form; used as
// the onCancellation callback (Function1<Throwable, Unit>) of a continuation.
package d5;

public interface l_2 {
    Object invoke(Object p1);
}
