package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log: an slf4j logger with logback behind it, and helpers that frame and mark its messages.
 */
public class TSLog {
    private static final String LINE = "════════════════════════════════════════════════";
    /**
     * Indexed by the level number of setLogLevel; values outside 0 to 5 are clamped, so 9 gives
     * ALL and -3 gives OFF.
     */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.ALL};

    /**
     * setLogLevel casts this to logback's Logger, so slf4j must be bound to logback or the cast
     * throws.
     */
    public static Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static int maxHistory;

    /**
     * @param text the header's text
     * @return the text framed as the header line of a box
     */
    public static String header(String text) {
        // Opens a box: top line, text, then a separator, under which boxRow lines follow.
        return "\n╔" + LINE + "\n║ " + text + "\n╠" + LINE + "\n";
    }

    /**
     * @param text the row's text
     * @return the text as a row of a box
     */
    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * @param text the message
     * @return the message marked as an error
     */
    public static String error(String text) {
        return "‼️ " + text;
    }

    /**
     * @param text the message
     * @return the message marked as a warning
     */
    public static String warn(String text) {
        return "⚠️ " + text;
    }

    /**
     * Sets the logger's level.
     * @param level 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 everything
     */
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    /**
     * Keeps the number of days of log history.
     * @param days the number of days
     */
    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
