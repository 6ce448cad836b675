/*
 * A static facade over five Kotlin collection classes: CollectionsKt___CollectionsKt,
 * CollectionsKt__CollectionsJVMKt, CollectionsKt__CollectionsKt, CollectionsKt__IterablesKt and
 * CollectionsKt__MutableCollectionsKt. Each method passes its raw-typed arguments to the method of
 * the same name in one of them and returns that result untouched. Which class a call reaches
 * depends only on the method chosen, not on its arguments.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public abstract class CollectionsKt extends CollectionsKt___CollectionsKt {
    /**
     * B, C, F, G and H go to CollectionsKt___CollectionsKt, as do r and t through z further down.
     */
    public static int[] B(Collection collection) {
        return CollectionsKt___CollectionsKt.B(collection);
    }

    public static List C(Iterable iterable) {
        return CollectionsKt___CollectionsKt.C(iterable);
    }

    public static Set F(Iterable iterable) {
        return CollectionsKt___CollectionsKt.F(iterable);
    }

    public static Set G(Iterable iterable) {
        return CollectionsKt___CollectionsKt.G(iterable);
    }

    public static List H(Iterable iterable, Iterable iterable2) {
        return CollectionsKt___CollectionsKt.H(iterable, iterable2);
    }

    /**
     * a, c and d forward to CollectionsKt__CollectionsJVMKt.
     */
    public static List a(List list) {
        return CollectionsKt__CollectionsJVMKt.a(list);
    }

    public static List c() {
        return CollectionsKt__CollectionsJVMKt.c();
    }

    public static List d(Object obj) {
        return CollectionsKt__CollectionsJVMKt.d(obj);
    }

    /**
     * f through k forward to CollectionsKt__CollectionsKt.
     */
    public static List f() {
        return CollectionsKt__CollectionsKt.f();
    }

    public static int g(List list) {
        return CollectionsKt__CollectionsKt.g(list);
    }

    public static List h(Object... objArr) {
        return CollectionsKt__CollectionsKt.h(objArr);
    }

    public static List i(List list) {
        return CollectionsKt__CollectionsKt.i(list);
    }

    /**
     * j and k take and return nothing. Their only effect is whatever the target method does,
     * including any exception it throws.
     */
    public static void j() {
        CollectionsKt__CollectionsKt.j();
    }

    public static void k() {
        CollectionsKt__CollectionsKt.k();
    }

    /**
     * The only forwarder to CollectionsKt__IterablesKt.
     */
    public static int l(Iterable iterable, int i) {
        return CollectionsKt__IterablesKt.l(iterable, i);
    }

    /**
     * o, p and q forward to CollectionsKt__MutableCollectionsKt.
     */
    public static boolean o(Collection collection, Iterable iterable) {
        return CollectionsKt__MutableCollectionsKt.o(collection, iterable);
    }

    public static boolean p(Collection collection, Object[] objArr) {
        return CollectionsKt__MutableCollectionsKt.p(collection, objArr);
    }

    public static Object q(List list) {
        return CollectionsKt__MutableCollectionsKt.q(list);
    }

    public static Object r(List list) {
        return CollectionsKt___CollectionsKt.r(list);
    }

    /**
     * Returns the Appendable that the target returns, so callers can chain further appends on it.
     */
    public static Appendable t(Iterable iterable, Appendable appendable, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, Function1 function1, int i2, Object obj) {
        return CollectionsKt___CollectionsKt.t(iterable, appendable, charSequence, charSequence2, charSequence3, i, charSequence4, function1, i2, obj);
    }

    /**
     * Takes the same trailing int and Object arguments as t and passes both through as given.
     */
    public static String v(Iterable iterable, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, Function1 function1, int i2, Object obj) {
        return CollectionsKt___CollectionsKt.v(iterable, charSequence, charSequence2, charSequence3, i, charSequence4, function1, i2, obj);
    }

    public static Comparable w(Iterable iterable) {
        return CollectionsKt___CollectionsKt.w(iterable);
    }

    public static Object x(Iterable iterable) {
        return CollectionsKt___CollectionsKt.x(iterable);
    }

    public static List z(Iterable iterable) {
        return CollectionsKt___CollectionsKt.z(iterable);
    }
}
