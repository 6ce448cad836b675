/*
 * A static facade: each method passes its arguments unchanged to the method of the same name in
 * ArraysKt___ArraysJvmKt or ArraysKt___ArraysKt and returns the result unchanged. None of them
 * adds checks or handling of its own.
 */
package kotlin.collections;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Abstract, so it is reached only through its static methods and never instantiated.
 */
public abstract class ArraysKt extends ArraysKt___ArraysKt {
    public static List c(Object[] objArr) {
        return ArraysKt___ArraysJvmKt.c(objArr);
    }

    /**
     * Forwards to the JVM-specific class, as c, f and g do; the methods from k onward go to
     * ArraysKt___ArraysKt.
     */
    public static Object[] d(Object[] objArr, Object[] objArr2, int i, int i2, int i3) {
        return ArraysKt___ArraysJvmKt.d(objArr, objArr2, i, i2, i3);
    }

    public static Object[] f(Object[] objArr, int i, int i2) {
        return ArraysKt___ArraysJvmKt.f(objArr, i, i2);
    }

    public static void g(int[] iArr, int i, int i2, int i3) {
        ArraysKt___ArraysJvmKt.g(iArr, i, i2, i3);
    }

    public static List k(Object[] objArr, int i) {
        return ArraysKt___ArraysKt.k(objArr, i);
    }

    public static List l(Object[] objArr) {
        return ArraysKt___ArraysKt.l(objArr);
    }

    /**
     * The only forwarder here that declares IOException. Whatever the target throws reaches the
     * caller unchanged.
     */
    public static String r(Object[] objArr, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, Function1 function1, int i2, Object obj) throws IOException {
        return ArraysKt___ArraysKt.r(objArr, charSequence, charSequence2, charSequence3, i, charSequence4, function1, i2, obj);
    }

    public static char s(char[] cArr) {
        return ArraysKt___ArraysKt.s(cArr);
    }

    public static Object t(Object[] objArr) {
        return ArraysKt___ArraysKt.t(objArr);
    }

    public static List w(Object[] objArr) {
        return ArraysKt___ArraysKt.w(objArr);
    }
}
