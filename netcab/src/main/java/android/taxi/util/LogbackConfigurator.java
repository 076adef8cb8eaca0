/*
 * Builds the Logback configuration in code and replaces whatever was there before. A daily-rolling
 * log file is attached to the root logger only when file writing is allowed, and a logcat appender
 * is attached as long as the log directory exists or can be made. The file lives in appFilesDir on
 * Android 10 and above when one is given, otherwise in fileDir. Each encoder and policy has its
 * context set and is started before the appender that uses it.
 */
package android.taxi.util;

import android.os.Build;
import android.taxi.permission.PermissionManager;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

public class LogbackConfigurator {
    private static final String TAG = "LogbackConfigurator";

    public static void setup(final String fileDir, final File appFilesDir) {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        // Reset removes earlier appenders and levels, so a repeated call to setup does not
        // duplicate output.
        loggerContext.reset();

        final File logFile;
        final File archiveFile;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && appFilesDir != null) {
            logFile = new File(appFilesDir, "log.log");
            // %d with no format is the date token and rolls the file daily; the .zip suffix makes
            // Logback compress each archived file.
            archiveFile = new File(appFilesDir, "log-%d.log.zip");
        } else {
            logFile = new File(fileDir, "log.log");
            archiveFile = new File(fileDir, "log-%d.log.zip");
        }
        final File logDir = logFile.getParentFile();
        if (logDir != null && !logDir.exists()) {
            if (!logDir.mkdirs()) {
                Log.d(TAG, "setup: failed");
                // This return leaves the context already reset with no appenders, so nothing is
                // logged, not even to logcat.
                return;
            }
        }
        // The app files dir needs no storage permission; without one, only logcat output is kept.
        final boolean fileAllowed = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && appFilesDir != null)
                || PermissionManager.checkStoragePermission();

        final RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(loggerContext);
        rollingFileAppender.setFile(logFile.getAbsolutePath());

        final TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setFileNamePattern(archiveFile.getAbsolutePath());

        rollingPolicy.setMaxHistory(21); //3 weeks archive
        // start needs the parent appender set, which is why setParent comes first.
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);

        final PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        // %logger{12} shortens package segments toward 12 characters; %-5level pads the level to
        // five columns.
        fileEncoder.setPattern("%d %-5level %logger{12} - %msg%n");
        fileEncoder.setContext(loggerContext);
        fileEncoder.start();

        rollingFileAppender.setEncoder(fileEncoder);
        // Without permission the appender is configured but never started or attached, so no file
        // is opened.
        if (fileAllowed) {
            rollingFileAppender.start();
        }

        final Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE lets events of every level through to both appenders.
        rootLogger.setLevel(Level.TRACE);
        if (fileAllowed) {
            rootLogger.addAppender(rollingFileAppender);
        }

        final LogcatAppender logcatAppender = new LogcatAppender();
        final PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
        // %logger{0} reduces the logger name to its simple class name, which becomes the logcat
        // tag.
        tagEncoder.setPattern("%logger{0}");
        tagEncoder.setContext(loggerContext);
        tagEncoder.start();
        logcatAppender.setTagEncoder(tagEncoder);

        final PatternLayoutEncoder ecncoder = new PatternLayoutEncoder();
        // Level and time are left out here because logcat records them itself.
        ecncoder.setPattern("[ %thread ] %msg%n");
        ecncoder.setContext(loggerContext);
        ecncoder.start();
        logcatAppender.setEncoder(ecncoder);

        logcatAppender.start();
        rootLogger.addAppender(logcatAppender);
    }
}
