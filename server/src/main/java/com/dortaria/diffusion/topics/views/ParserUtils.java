package com.dortaria.diffusion.topics.views;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Helpers for the parser of topic view specifications.
 */
final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * The text of a string of the specification language: unquoted text, or text in double or single quotes. The
     * quotes are removed and escaped characters replaced.
     *
     * @param context the string context
     * @return the text
     */
    static String contextToString(ParserRuleContext context) {
        final String text = context.getText();
        final int length = text.length();
        if (length >= 2) {
            final char first = text.charAt(0);
            if ((first == '"' || first == '\'') && text.charAt(length - 1) == first) {
                return handleEscapedCharacters(text.substring(1, length - 1));
            }
        }
        return handleEscapedCharacters(text);
    }

    /**
     * Replace each escaped character, a backslash followed by any character, with the character.
     *
     * @param text the text
     * @return the text without escapes
     */
    static String handleEscapedCharacters(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                i++;
                result.append(text.charAt(i));
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
