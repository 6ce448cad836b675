/*
 * Static helpers that log through Timber under a tag, choosing the route by a prefix from
 * ReleaseTree. No prefix means plain logcat, 1- means logback via SLF4J, 2- means logcat only, and
 * 3- means logback plus a crash report of the throwable. Timber formats msg with args when args
 * are given, so %s placeholders take the arguments in order.
 */
package tw.mivetra.easyreader.util.log;

import timber.log.Timber;

public abstract class AppLogger {

    public static void logDebug(String tag, String msg, Object... args) {
        Timber.tag(tag).d(msg, args);
    }

    public static void logError(String tag, String msg, Object... args) {
        Timber.tag(tag).e(msg, args);
    }

    public static void logException(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(tag).e(t, msg, args);
    }

    /**
     * Prefixes 2-, so ReleaseTree, when planted, writes to logcat under the bare tag and skips
     * logback.
     */
    public static void logExceptionLocal(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(ReleaseTree.withLogcatOnlyPrefix(tag)).e(t, msg, args);
    }

    public static void logVerbose(String tag, String msg, Object... args) {
        Timber.tag(tag).v(msg, args);
    }

    /**
     * The Release variants prefix 1-, so their output goes to logback's appenders and is not held
     * back by the app debug setting.
     */
    public static void logDebugRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).d(msg, args);
    }

    public static void logErrorRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).e(msg, args);
    }

    public static void logExceptionRelease(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).e(t, msg, args);
    }

    /**
     * Prefixes 3-, so ReleaseTree logs to logback and also records a non-null throwable with
     * Crashlytics.
     */
    public static void logCrashReport(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(ReleaseTree.withCrashReportPrefix(tag)).e(t, msg, args);
    }

    public static void logVerboseRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).v(msg, args);
    }

    public static void logWarnRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).w(msg, args);
    }

    public static void logInfo(String tag, String msg, Object... args) {
        Timber.tag(tag).i(msg, args);
    }

    public static void logWarn(String tag, String msg, Object... args) {
        Timber.tag(tag).w(msg, args);
    }

    /**
     * wtf logs at Timber's assert priority.
     */
    public static void logFatalException(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(tag).wtf(t, msg, args);
    }

    // Other names callers use for the same levels.
    public static void debug(String tag, String msg, Object... args) { logDebug(tag, msg, args); }

    /**
     * Like debug above, each of these forwards its arguments unchanged to the matching log method.
     */
    public static void info(String tag, String msg, Object... args) { logInfo(tag, msg, args); }

    public static void warn(String tag, String msg, Object... args) { logWarn(tag, msg, args); }

    public static void error(String tag, String msg, Object... args) { logError(tag, msg, args); }
}
