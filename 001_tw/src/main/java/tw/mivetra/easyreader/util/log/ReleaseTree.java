/*
 * A Timber tree that routes each log call by its tag prefix. Tags starting 1- or 3- go to an SLF4J
 * logger named after the stripped tag, and a 3- tag also sends a throwable logged at warn or error
 * to Crashlytics. A 2- tag goes to logcat under the stripped tag. Any other tag goes to logcat
 * unchanged, with verbose and debug dropped unless PrefsHelper reports app debug mode. The static
 * with...Prefix methods build these tags for AppLogger.
 */
package tw.mivetra.easyreader.util.log;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.LoggerFactory;

import timber.log.Timber;

import tw.mivetra.easyreader.util.PrefsHelper;

public class ReleaseTree extends Timber.Tree {

    private final Context context;

    public ReleaseTree(final Context context) {
        super();
        this.context = context;
    }

    private boolean isLogcatOnlyTag(final String tag) {
        return tag != null && tag.startsWith("2-");
    }

    private boolean isCrashReportTag(final String tag) {
        return tag != null && tag.startsWith("3-");
    }


    private boolean isSlf4jTag(final String tag) {
        return tag != null && tag.startsWith("1-");
    }

    /**
     * Removes the two-character prefix, so 1-Billing becomes Billing; it is only called for tags
     * that a prefix check has already matched, so tag is non-null here.
     */
    private String stripTagPrefix(final String tag) {
        if (tag.startsWith("1-") || tag.startsWith("2-") || tag.startsWith("3-")) {
            return tag.substring(2);
        } else {
            return tag;
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (isSlf4jTag(tag) || isCrashReportTag(tag)) {
            org.slf4j.Logger slf4jLogger = getSlf4jLogger(tag);

            // Only warn and error pass the throwable on; info and debug log the message alone.
            if (priority == Log.WARN) {
                if (t != null) {
                    slf4jLogger.warn(message, t);
                } else {
                    slf4jLogger.warn(message);
                }
            } else if (priority == Log.ERROR) {
                if (t != null) {
                    slf4jLogger.error(message, t);
                } else {
                    slf4jLogger.error(message);
                }
            } else if (priority == Log.INFO) {
                slf4jLogger.info(message);
            } else if (priority == Log.DEBUG) {
                slf4jLogger.debug(message);
            }

            // Reached for 3- tags only; a 1- tag never reports to Crashlytics.
            if (t != null && (priority == Log.WARN || priority == Log.ERROR) && isCrashReportTag(tag)) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }

        } else if (isLogcatOnlyTag(tag)) {
            // Unlike untagged calls, logcat-only messages are not filtered by the debug setting.
            String strippedTag = stripTagPrefix(tag);
            if (t == null) {
                Log.println(priority, strippedTag, message);
            } else {
                if (priority == Log.WARN) {
                    Log.w(strippedTag, message, t);
                } else if (priority == Log.ERROR) {
                    Log.e(strippedTag, message, t);
                }
            }

            if (t != null && (priority == Log.WARN || priority == Log.ERROR) && isCrashReportTag(tag)) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }

        } else {

            if (t == null) {
                // Verbose and debug are kept only in app debug mode; info and higher always print.
                if ((priority == Log.VERBOSE || priority == Log.DEBUG)
                        && !PrefsHelper.getInstance(context).isAppDebug()) {
                    // skip the logging if not in debug mode
                    return;
                }

                Log.println(priority, tag, message);

            } else {
                if (priority == Log.WARN) {
                    Log.w(tag, message, t);
                } else if (priority == Log.ERROR) {
                    Log.e(tag, message, t);
                }
            }

        }

    }

    public static String withCrashReportPrefix(final String tag) {
        return "3-" + tag;
    }

    public static String withLogcatOnlyPrefix(final String tag) {
        return "2-" + tag;
    }

    public static String withSlf4jPrefix(final String tag) {
        return "1-" + tag;
    }

    /**
     * The logger name is the stripped tag, which LogbackUtil's %logger{0} pattern prints in the
     * file.
     */
    private org.slf4j.Logger getSlf4jLogger(final String tag) {
        return LoggerFactory.getLogger(stripTagPrefix(tag));
    }
}
