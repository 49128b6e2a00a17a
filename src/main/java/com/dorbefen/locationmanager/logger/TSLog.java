/*
 * Sends the library's one named logger to logcat as soon as the class loads. After init, it also
 * writes to an SQLite file in the application's database directory, which uploadLog reads and
 * destroyLog empties. The static block attaches logcat with a bare message pattern and turns off
 * additivity. init swaps the database appender under the class lock, and setMaxHistory updates
 * both the stored retention text and any live appender. The header, boxRow, warn and error helpers
 * only build strings for callers to log.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.android.SQLiteAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

/**
 * The library's log (logback-android): to logcat, and, once init has run for the application, to
 * a database where uploadLog selects entries and destroyLog clears them. Also the helpers that
 * format log messages.
 */
public class TSLog {
    /**
     * All callers log through this one logger, and only this class sets its level and appenders.
     */
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    /**
     * init, uploadLog and destroyLog all resolve this name with getDatabasePath, so all three
     * reach the same file.
     */
    private static final String DATABASE = "logback.db";
    private static final String LINE = "════════════════════════════════════════";
    /**
     * Indexed by setLogLevel's clamped argument, so 0 gives OFF and 5 or more gives TRACE.
     */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    /**
     * The attached database appender and the application context it was built for change only
     * inside synchronized init.
     */
    private static SQLiteAppender appender;
    private static Context appenderContext;
    /**
     * Kept as text because the appender takes a duration string; init reads it when it builds a
     * new appender.
     */
    private static String maxHistory = "3 days";

    static {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // Only the message text is written, with no timestamp or level prefix.
        encoder.setPattern("%msg");
        encoder.start();
        LogcatAppender logcat = new LogcatAppender();
        logcat.setContext(loggerContext);
        logcat.setEncoder(encoder);
        logcat.start();
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) logger;
        // Without this, events would also reach the root logger's appenders and be written twice.
        log.setAdditive(false);
        log.addAppender(logcat);
    }

    /** Keeps the log in the application's log database as well. */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        // Reference comparison, so later calls from any context of the same application return
        // here and the appender is attached once.
        if (appenderContext == application) {
            return;
        }
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) logger;
        // The old appender is detached before it is stopped, so no event reaches a stopped
        // appender.
        if (appender != null) {
            log.detachAppender(appender);
            appender.stop();
        }
        appender = new SQLiteAppender();
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.setFilename(application.getDatabasePath(DATABASE).getAbsolutePath());
        // Takes the latest setMaxHistory value, or "3 days" if it was never called.
        appender.setMaxHistory(maxHistory);
        appender.start();
        log.addAppender(appender);
        appenderContext = application;
    }

    /**
     * header("Start") gives a newline, "╔" plus the rule, "║ Start", then "╠" plus the rule;
     * boxRow lines continue the box.
     */
    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String warn(String text) {
        return "⚠️ " + text;
    }

    public static String error(String text) {
        return "‼️ " + text;
    }

    /** 0 turns the log off; 1 to 5 log errors, warnings, info, debug and everything. */
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    /** Days that log entries are kept. */
    public static synchronized void setMaxHistory(int days) {
        // For example, 7 becomes "7 days". The value is stored even before init, so an appender
        // built later uses it.
        maxHistory = days + " days";
        if (appender != null) {
            appender.setMaxHistory(maxHistory);
        }
    }

    /** Posts the log entries that the query selects to the url, as JSON {"log": text}. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        StringBuilder log = new StringBuilder();
        // Opened read-only, so a missing file throws and leads to onFailure. Of the query, only
        // getOrder() is used, appended after ORDER BY timestmp.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT formatted_message FROM logging_event ORDER BY timestmp "
                     + query.getOrder(), null)) {
            while (cursor.moveToNext()) {
                // Each message ends in a newline, so rows a and b give "a\nb\n"; with no rows the
                // posted log is an empty string.
                log.append(cursor.getString(0)).append('\n');
            }
            // The post and onSuccess run only after every row is read; an exception from opening,
            // reading, JSON or the post goes to onFailure instead.
            BackgroundGeolocation.post(url, new JSONObject().put("log", log.toString()).toString());
            callback.onSuccess();
        } catch (Exception e) {
            logger.error(error("Log upload failed: " + e.getMessage()));
            // String.valueOf turns a null exception message into the text "null".
            callback.onFailure(String.valueOf(e.getMessage()));
        }
    }

    /** Deletes every entry of the application's log database. */
    public static boolean destroyLog(Context context) {
        // A missing file is created here, but it has no tables yet, so the first delete throws and
        // false is returned.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE), null)) {
            // Property and exception rows go before the events they belong to.
            db.delete("logging_event_property", null, null);
            db.delete("logging_event_exception", null, null);
            db.delete("logging_event", null, null);
            return true;
        } catch (SQLiteException e) {
            logger.error(error("Log could not be destroyed: " + e.getMessage()));
            return false;
        }
    }
}
