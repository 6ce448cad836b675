/*
 * Configures logback's root logger to receive the SLF4J output that ReleaseTree produces. It
 * attaches a logcat appender that prints bare messages, then a rolling file appender in the given
 * directory. initFileLogging resets the logger context first, so calling it again replaces the
 * configuration instead of stacking appenders. The file appender is looked up by its fixed name,
 * which lets updateFileAppender add it only once or stop and detach it.
 */
package tw.mivetra.easyreader.util.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

public abstract class LogbackUtil {

    public static void initFileLogging(final String filename, final String externalLogDir) {
        configureLogcatAppender();
        updateFileAppender(filename, externalLogDir, true);
    }

    private static void configureLogcatAppender() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // This must come before the appenders are built, since it clears what was attached to the
        // context earlier.
        context.reset();

        //setup Logcat appender
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%msg%n");
        // Each encoder and appender is started before use, because logback components left
        // unstarted do not write.
        encoder.start();
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(encoder);
        logcatAppender.start();

        // add to root logger
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(logcatAppender);
    }

    private static void updateFileAppender(final String filename, final String externalLogDir, final boolean turnOn) {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        // Found by the same fixed name that is set on the appender below; null means no file
        // appender is attached yet.
        final Appender<ILoggingEvent> appender = root.getAppender("rollingfileappender");
        final String appenderName = "rollingfileappender";

        if (!turnOn) {
            if (appender != null && appender.isStarted()) {
                appender.stop();
                root.detachAppender(appender);
            }

        } else {
            if (appender == null) {
                // With no directory, file logging is skipped without notice and only logcat
                // remains.
                if (externalLogDir == null) {
                    return;
                }

                // setup a rolling file appender
                final String logfile = new File(externalLogDir, filename).getAbsolutePath();
                PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
                encoder2.setContext(context);
                // Each line gets the time to milliseconds, the level padded to five characters,
                // the last segment of the logger name (the tag ReleaseTree strips) and then the
                // message.
                encoder2.setPattern("%d{HH:mm:ss.SSS} %-5level %logger{0} - %msg%n");
                encoder2.start();

                RollingFileAppender rollingFileAppender = new RollingFileAppender();
                rollingFileAppender.setAppend(true);
                rollingFileAppender.setContext(context);
                rollingFileAppender.setName(appenderName);
                rollingFileAppender.setFile(logfile);

                TimeBasedRollingPolicy logFilePolicy = new TimeBasedRollingPolicy();
                // %d with no format rolls daily, and the .zip suffix makes logback compress each
                // rolled file; for filename app.log the archives are named app.log.<date>.zip.
                logFilePolicy.setFileNamePattern(externalLogDir + "/" + filename + ".%d.zip");
                // Keeps three rolled periods and deletes older archives.
                logFilePolicy.setMaxHistory(3);
                // The policy needs its parent appender set before start, since it works from that
                // appender's file setting.
                logFilePolicy.setParent(rollingFileAppender);
                logFilePolicy.setContext(context);
                logFilePolicy.start();

                rollingFileAppender.setRollingPolicy(logFilePolicy);
                rollingFileAppender.setEncoder(encoder2);
                rollingFileAppender.start();

                root.addAppender(rollingFileAppender);
            }
        }
    }

}
