package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.api.APIException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads tuning values from system properties. A value that is absent or can't be parsed gives the
 * default; one that can't be parsed is also logged.
 */
public final class ConfigurationUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationUtils.class);

    private ConfigurationUtils() {
    }

    /**
     * @param name the property name
     * @return the property value, or null if it is not set
     */
    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * @param name the property name
     * @param defaultValue the value if the property is not set
     * @return the property value, or {@code defaultValue}
     */
    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /**
     * @param name the property name
     * @return true if the property is set to "true", ignoring case
     */
    public static boolean getBooleanSystemProperty(String name) {
        return Boolean.parseBoolean(System.getProperty(name));
    }

    /**
     * @param name the property name
     * @param defaultValue the value if the property is not set or not an integer, may be null
     * @return the property value, or {@code defaultValue}
     */
    public static Integer getIntegerSystemProperty(String name, Integer defaultValue) {
        final String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        }
        catch (NumberFormatException e) {
            LOG.warn("System property {} has invalid integer value '{}', using {}", name, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * @param name the property name
     * @param defaultValue the value if the property is not set or not an integer
     * @return the property value, or {@code defaultValue}
     */
    public static long getLongSystemProperty(String name, long defaultValue) {
        final String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            LOG.warn("System property {} has invalid long value '{}', using {}", name, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * @param name the property name
     * @param defaultValue the value if the property is not set or not a number
     * @return the property value, or {@code defaultValue}
     */
    public static double getDoubleSystemProperty(String name, double defaultValue) {
        final String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e) {
            LOG.warn("System property {} has invalid number value '{}', using {}", name, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Converts a duration to milliseconds. The value is a whole number, optionally followed by a
     * unit: {@code ms}, {@code s}, {@code m}, {@code h} or {@code d}. With no unit it is in
     * milliseconds.
     *
     * @param value the duration, for example "90s"
     * @return the duration in milliseconds
     * @throws APIException if the value is not a valid duration
     */
    public static Long millisNumberConverter(String value) throws APIException {
        try {
            return TimeUtils.parseMillis(value);
        }
        catch (IllegalArgumentException e) {
            throw new APIException("Invalid duration '" + value + "'");
        }
    }
}
