package tw.mivetra.chineseutils;

import android.content.Context;
import android.icu.text.Transliterator;

/**
 * Simplified/Traditional Chinese conversion, shared by the app and the site plug-in.
 * The conversion itself is ICU's ("Hans-Hant" and "Hant-Hans" transliterators).
 */
public class LangUtils {

    private static LangUtils instance;

    private final Transliterator toTraditional;
    private final Transliterator toSimplified;

    private LangUtils() {
        toTraditional = Transliterator.getInstance("Hans-Hant");
        toSimplified = Transliterator.getInstance("Hant-Hans");
    }

    public static synchronized LangUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LangUtils();
        }
        return instance;
    }

    /**
     * @param toBig5 true converts to Traditional, false to Simplified. Null stays null.
     */
    public String convert(String s, boolean toBig5) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        Transliterator t = toBig5 ? toTraditional : toSimplified;
        synchronized (t) {
            return t.transliterate(s);
        }
    }

    /**
     * The readers' form: displayBelowTwo tells the reading display setting (0/1 against 2/3);
     * ICU has one mapping per direction, so both give the same text.
     */
    public String convert(String s, boolean toBig5, boolean displayBelowTwo) {
        return convert(s, toBig5);
    }
}
