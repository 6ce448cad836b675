package tw.mivetra.easyreader.util.log;

import timber.log.Timber;

/**
 * Prefixed tags are routed by ReleaseTree: "1-" goes to SLF4J, "2-" to logcat only, and "3-" to
 * SLF4J plus Crashlytics for warnings and errors with a throwable. Unprefixed tags go to logcat.
 */
public abstract class AppLogger {

    public static void logDebug(String tag, String msg, Object... args) {
        Timber.tag(tag).a(msg, args);
    }

    public static void logError(String tag, String msg, Object... args) {
        Timber.tag(tag).b(msg, args);
    }

    public static void logException(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(tag).c(t, msg, args);
    }

    public static void logExceptionLocal(String tag, Throwable t, String msg, Object... args) {
        // Logcat only; never written through SLF4J.
        Timber.tag(ReleaseTree.withLogcatOnlyPrefix(tag)).c(t, msg, args);
    }

    public static void logVerbose(String tag, String msg, Object... args) {
        Timber.tag(tag).g(msg, args);
    }

    public static void logDebugRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).a(msg, args);
    }

    public static void logErrorRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).b(msg, args);
    }

    public static void logExceptionRelease(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).c(t, msg, args);
    }

    public static void logCrashReport(String tag, Throwable t, String msg, Object... args) {
        // ReleaseTree records the throwable in Crashlytics only at WARN or ERROR priority.
        Timber.tag(ReleaseTree.withCrashReportPrefix(tag)).c(t, msg, args);
    }

    public static void logVerboseRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).g(msg, args);
    }

    public static void logWarnRelease(String tag, String msg, Object... args) {
        Timber.tag(ReleaseTree.withSlf4jPrefix(tag)).m(msg, args);
    }

    public static void logInfo(String tag, String msg, Object... args) {
        Timber.tag(tag).l(msg, args);
    }

    public static void logWarn(String tag, String msg, Object... args) {
        Timber.tag(tag).m(msg, args);
    }

    public static void logFatalException(String tag, Throwable t, String msg, Object... args) {
        Timber.tag(tag).n(t, msg, args);
    }
}
