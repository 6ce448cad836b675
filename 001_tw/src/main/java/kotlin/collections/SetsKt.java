/*
 * A static facade whose methods each forward unchanged to the same-named method in
 * SetsKt__SetsJVMKt, SetsKt__SetsKt or SetsKt___SetsKt and return the result unchanged.
 */
package kotlin.collections;

import java.util.Set;

public abstract class SetsKt extends SetsKt___SetsKt {
    public static Set a(Set set) {
        return SetsKt__SetsJVMKt.a(set);
    }

    public static Set b() {
        return SetsKt__SetsJVMKt.b();
    }

    public static Set c(Object obj) {
        return SetsKt__SetsJVMKt.c(obj);
    }

    public static Set d() {
        return SetsKt__SetsKt.d();
    }

    public static Set e(Object... objArr) {
        return SetsKt__SetsKt.e(objArr);
    }

    /**
     * The only forwarder here that takes two arguments; both go to SetsKt___SetsKt in the same
     * order.
     */
    public static Set g(Set set, Iterable iterable) {
        return SetsKt___SetsKt.g(set, iterable);
    }
}
