package com.dortaria.diffusion.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Encodes and decodes session property values.
 * <p>
 * A list value, such as {@code $Roles}, is written as quoted strings separated by commas, for
 * example {@code "ADMIN","CLIENT"}. Within a quoted string a backslash escapes the next
 * character.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * @param key a property key
     * @return true if the key names a fixed session property, that is, it starts with '$'
     */
    public static boolean isFixedSessionProperty(String key) {
        return key.startsWith("$");
    }

    /**
     * Removes a matching pair of single or double quotes that surrounds a string.
     *
     * @param s the string
     * @return the string without its quotes, or unchanged if it is not quoted
     */
    public static String unquote(String s) {
        final int length = s.length();
        if (length >= 2) {
            final char first = s.charAt(0);
            if ((first == '"' || first == '\'') && s.charAt(length - 1) == first) {
                return s.substring(1, length - 1);
            }
        }
        return s;
    }

    /**
     * Removes backslash escapes: each backslash is dropped and the character after it kept.
     *
     * @param s the string
     * @return the unescaped string
     */
    public static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                sb.append(s.charAt(++i));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param s a quoted, escaped string
     * @return the string without its quotes and escapes
     */
    public static String unquoteAndUnescape(String s) {
        return unescape(unquote(s));
    }

    /**
     * @param s a string
     * @return the string in double quotes, with backslashes and double quotes escaped
     */
    public static String quoteAndEscape(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Parses a list value.
     *
     * @param s the value, may be null
     * @return the strings of the list; empty if {@code s} is null or blank
     * @throws IllegalArgumentException if a quote is not closed, or text follows a closing quote
     */
    public static List<String> stringToList(String s) {
        if (s == null) {
            return Collections.emptyList();
        }
        final List<String> result = new ArrayList<>();
        final int length = s.length();
        int i = skipSpaces(s, 0);
        while (i < length) {
            final char c = s.charAt(i);
            final StringBuilder item = new StringBuilder();
            if (c == '"' || c == '\'') {
                i++;
                while (i < length && s.charAt(i) != c) {
                    if (s.charAt(i) == '\\' && i + 1 < length) {
                        i++;
                    }
                    item.append(s.charAt(i++));
                }
                if (i >= length) {
                    throw new IllegalArgumentException("Unterminated quote in " + s);
                }
                i = skipSpaces(s, i + 1);
                if (i < length && s.charAt(i) != ',') {
                    throw new IllegalArgumentException("Text after a quoted value in " + s);
                }
            }
            else {
                while (i < length && s.charAt(i) != ',') {
                    item.append(s.charAt(i++));
                }
            }
            result.add(c == '"' || c == '\'' ? item.toString() : item.toString().trim());
            if (i < length && s.charAt(i) == ',') {
                i++;
            }
            i = skipSpaces(s, i);
        }
        return result;
    }

    private static int skipSpaces(String s, int start) {
        int i = start;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Parses a list value into a set.
     *
     * @param s the value, may be null
     * @return the strings of the list, in their order, without duplicates
     */
    public static Set<String> stringToSet(String s) {
        return new LinkedHashSet<>(stringToList(s));
    }

    /**
     * Formats a set as a list value.
     *
     * @param set the strings
     * @return the list value
     */
    public static String setToString(Set<String> set) {
        return set.stream().map(PropertyUtils::quoteAndEscape).collect(Collectors.joining(","));
    }
}
