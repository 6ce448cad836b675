/*
 * Static facade that forwards string helper calls to several part classes: StringsKt__StringsKt,
 * StringsKt__StringsJVMKt, StringsKt__IndentKt, StringsKt__AppendableKt,
 * StringsKt__StringNumberConversionsKt and the superclass StringsKt___StringsKt. Each method
 * passes its arguments through unchanged and returns the callee's result. Behaviour, exceptions
 * and edge cases are therefore entirely those of the target. The class holds no state and needs no
 * call order.
 */
package kotlin.text;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Abstract and stateless, so it is used only through its static methods; extending
 * StringsKt___StringsKt also exposes that class's public statics under this name.
 */
public abstract class StringsKt extends StringsKt___StringsKt {
   /**
    * The trailing int and Object arguments are passed through exactly as given, so callers must
    * supply the values the target part class expects.
    */
   public static int C(CharSequence sequence, char ch, int index, boolean flag, int mask, Object marker) {
      return StringsKt__StringsKt.C(sequence, ch, index, flag, mask, marker);
   }

   public static int D(CharSequence sequence, String text, int index, boolean flag, int mask, Object marker) {
      return StringsKt__StringsKt.D(sequence, text, index, flag, mask, marker);
   }

   public static int H(CharSequence sequence, char ch, int index, boolean flag, int mask, Object marker) {
      return StringsKt__StringsKt.H(sequence, ch, index, flag, mask, marker);
   }

   public static int I(CharSequence sequence, String text, int index, boolean flag, int mask, Object marker) {
      return StringsKt__StringsKt.I(sequence, text, index, flag, mask, marker);
   }

   public static String N(String text, int count, char ch) {
      return StringsKt__StringsKt.N(text, count, ch);
   }

   /**
    * Returns a raw List, so elements are untyped here and callers cast them.
    */
   public static List W(CharSequence sequence, char[] chars, boolean flag, int count, int mask, Object marker) {
      return StringsKt__StringsKt.W(sequence, chars, flag, count, mask, marker);
   }

   /**
    * Declares IOException because Appendable.append can throw it; the exception propagates
    * unchanged from StringsKt__AppendableKt.
    */
   public static void a(Appendable appendable, Object element, Function1 function) throws IOException {
      StringsKt__AppendableKt.a(appendable, element, function);
   }

   public static String c0(String text, char ch, String value, int mask, Object marker) {
      return StringsKt__StringsKt.c0(text, ch, value, mask, marker);
   }

   public static String d0(String text, String other, String value, int mask, Object marker) {
      return StringsKt__StringsKt.d0(text, other, value, mask, marker);
   }

   public static String e(String text) {
      return StringsKt__IndentKt.e(text);
   }

   public static String e0(String text, char ch, String value) {
      return StringsKt__StringsKt.e0(text, ch, value);
   }

   /**
    * The result is boxed, so unboxing it directly would throw if the number-conversion part
    * returns null.
    */
   public static Long f(String text) {
      return StringsKt__StringNumberConversionsKt.f(text);
   }

   public static String f0(String text, char ch, String value, int mask, Object marker) {
      return StringsKt__StringsKt.f0(text, ch, value, mask, marker);
   }

   /**
    * i, j, k, o, p and r all route to StringsKt__StringsJVMKt rather than the general part.
    */
   public static boolean i(String text, String other, boolean flag, int mask, Object marker) {
      return StringsKt__StringsJVMKt.i(text, other, flag, mask, marker);
   }

   public static String i0(String text, char ch, String value, int mask, Object marker) {
      return StringsKt__StringsKt.i0(text, ch, value, mask, marker);
   }

   public static boolean j(String text, String other, boolean flag) {
      return StringsKt__StringsJVMKt.j(text, other, flag);
   }

   public static String j0(String text, String other, String value, int mask, Object marker) {
      return StringsKt__StringsKt.j0(text, other, value, mask, marker);
   }

   public static boolean k(CharSequence sequence) {
      return StringsKt__StringsJVMKt.k(sequence);
   }

   public static CharSequence k0(CharSequence sequence) {
      return StringsKt__StringsKt.k0(sequence);
   }

   /**
    * m0 is also a static of the superclass; this declaration hides it but delegates to it, so both
    * names give the same result.
    */
   public static char m0(CharSequence sequence) {
      return StringsKt___StringsKt.m0(sequence);
   }

   public static String o(String text, char ch, char other, boolean flag, int mask, Object marker) {
      return StringsKt__StringsJVMKt.o(text, ch, other, flag, mask, marker);
   }

   public static String p(String text, String other, String value, boolean flag, int mask, Object marker) {
      return StringsKt__StringsJVMKt.p(text, other, value, flag, mask, marker);
   }

   public static boolean r(String text, String other, boolean flag, int mask, Object marker) {
      return StringsKt__StringsJVMKt.r(text, other, flag, mask, marker);
   }

   public static boolean t(CharSequence sequence, CharSequence other, boolean flag) {
      return StringsKt__StringsKt.t(sequence, other, flag);
   }

   public static boolean u(CharSequence sequence, CharSequence other, boolean flag, int mask, Object marker) {
      return StringsKt__StringsKt.u(sequence, other, flag, mask, marker);
   }
}
