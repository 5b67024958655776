package com.dortaria.diffusion.logs.i18n;

import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.slf4j.helpers.MessageFormatter;

/**
 * Translation of log message codes into text.
 * <p>
 * A message is either a code, such as {@code DIFFUSION_SERVER_STARTING}, or a
 * plain SLF4J pattern. A code is looked up in the message bundle
 * {@value #BUNDLE}, whose entries are SLF4J patterns. A code that the bundle
 * lacks is written as itself, followed by its arguments.
 */
public final class I18nUtils {

    /**
     * The name of the message bundle.
     */
    public static final String BUNDLE = "com.dortaria.diffusion.logs.i18n.messages";

    private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9]*(_[A-Z0-9]+)+");

    private static final ResourceBundle MESSAGES = loadBundle();

    private I18nUtils() {
    }

    /**
     * Translate a message.
     *
     * @param message a message code or a plain SLF4J pattern
     * @param arguments the arguments of the message
     * @return the translation
     */
    public static I18nLogger.Translation formatMessage(String message, Object... arguments) {
        final Object[] args = arguments == null ? new Object[0] : arguments;
        if (!isCode(message)) {
            return new I18nLogger.Translation(null, MessageFormatter.basicArrayFormat(message, args));
        }
        if (MESSAGES != null && MESSAGES.containsKey(message)) {
            return new I18nLogger.Translation(
                message,
                MessageFormatter.basicArrayFormat(MESSAGES.getString(message), args));
        }
        if (args.length == 0) {
            return new I18nLogger.Translation(message, message);
        }
        final String list = Arrays.deepToString(args);
        return new I18nLogger.Translation(message, message + " " + list.substring(1, list.length() - 1));
    }

    /**
     * Tell whether a message is a code rather than a plain pattern.
     *
     * @param message the message
     * @return true if the message is a code
     */
    public static boolean isCode(String message) {
        return message != null && CODE.matcher(message).matches();
    }

    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle(BUNDLE);
        }
        catch (MissingResourceException e) {
            return null;
        }
    }
}
