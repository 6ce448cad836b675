package tw.mivetra.easyreader.util;

import android.database.Cursor;

import java.io.Closeable;

public abstract class DBUtils {

    public static void close(Closeable c) {
        closeQuietly(c);
    }

    public static void closeCursor(Cursor c) {
        closeQuietly(c);
    }

    /** Null and an exception from close are ignored. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    /**
     * Doubles the single quotes so that the text stays one SQL string literal in single
     * quotes; null stays null.
     */
    public static String escape(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    public static String escapeSql(String s) {
        return escape(s);
    }
}
