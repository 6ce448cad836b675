/*
 * A static facade whose methods each forward unchanged to the same-named method in
 * SequencesKt__SequenceBuilderKt, SequencesKt__SequencesKt or SequencesKt___SequencesKt and return
 * that result.
 */
package kotlin.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class SequencesKt extends SequencesKt___SequencesKt {
    /**
     * The only forwarder to SequencesKt__SequenceBuilderKt; it passes the Function2 through as
     * given.
     */
    public static Sequence b(Function2 function2) {
        return SequencesKt__SequenceBuilderKt.b(function2);
    }

    public static Sequence c(Iterator it) {
        return SequencesKt__SequencesKt.c(it);
    }

    public static Sequence e(Object obj, Function1 function1) {
        return SequencesKt__SequencesKt.e(obj, function1);
    }

    /**
     * f through m forward to SequencesKt___SequencesKt. Sequences returned by j and k come
     * straight from the target.
     */
    public static Iterable f(Sequence sequence) {
        return SequencesKt___SequencesKt.f(sequence);
    }

    public static Object i(Sequence sequence) {
        return SequencesKt___SequencesKt.i(sequence);
    }

    public static Sequence j(Sequence sequence, Function1 function1) {
        return SequencesKt___SequencesKt.j(sequence, function1);
    }

    public static Sequence k(Sequence sequence, Function1 function1) {
        return SequencesKt___SequencesKt.k(sequence, function1);
    }

    public static List m(Sequence sequence) {
        return SequencesKt___SequencesKt.m(sequence);
    }
}
