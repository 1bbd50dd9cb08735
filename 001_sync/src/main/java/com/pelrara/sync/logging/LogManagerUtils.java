package com.pelrara.sync.logging;

import java.util.Locale;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Reads the settings of a handler from the LogManager properties (which XLogManager loads from
 * its own configuration). A setting that is missing or that can't be used gives the default.
 */
public final class LogManagerUtils {

    private LogManagerUtils() {
    }

    /**
     * @return the trimmed value of the property, or null when it is not set
     */
    private static String getProperty(String name) {
        String value = LogManager.getLogManager().getProperty(name);
        // After trimming, a value of only spaces is empty, not null. getStringProperty returns it
        // as is, while the number, level, boolean and class readers fall back to the default.
        return (null == value) ? null : value.trim();
    }

    public static String getStringProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return (null == value) ? defaultValue : value;
    }

    public static int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (null == value) {
            return defaultValue;
        }
        try {
            // Only a plain decimal int is accepted; "10k", "1.5" or a value past Integer.MAX_VALUE
            // gives the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "true" or "1" is true, "false" or "0" is false, in any case; any other value gives the
     * default.
     */
    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        if (null == value) {
            return defaultValue;
        }
        // Locale.ENGLISH keeps the lowering of "TRUE" independent of the default locale; in
        // Turkish, "I" would not lower to "i".
        value = value.toLowerCase(Locale.ENGLISH);
        if ("true".equals(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equals(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * The value is a level name (SEVERE, WARNING, ...) or number.
     */
    public static Level getLevelProperty(String name, Level defaultValue) {
        String value = getProperty(name);
        if (null == value) {
            return defaultValue;
        }
        try {
            // Level.parse accepts a known name or any integer. An integer that matches no known
            // level yields a new custom level rather than the default.
            return Level.parse(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * The value is the class name of a Filter with a public no-argument constructor.
     */
    public static Filter getFilterProperty(String name, Filter defaultValue) {
        Object filter = newInstance(getProperty(name));
        // A class that loads but is not a Filter is dropped, and the default is used.
        return (filter instanceof Filter) ? (Filter) filter : defaultValue;
    }

    /**
     * The value is the class name of a Formatter with a public no-argument constructor.
     */
    public static Formatter getFormatterProperty(String name, Formatter defaultValue) {
        Object formatter = newInstance(getProperty(name));
        return (formatter instanceof Formatter) ? (Formatter) formatter : defaultValue;
    }

    /**
     * @return a new instance of the named class, or null when there is no name or the class can't
     *         be loaded or made
     */
    private static Object newInstance(String className) {
        if (null == className || className.isEmpty()) {
            return null;
        }
        try {
            // A missing class, a missing public no-argument constructor or an exception thrown by
            // the constructor all yield null, so the caller's default is used.
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
