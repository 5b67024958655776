package com.dortaria.diffusion.logs.i18n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.spi.LocationAwareLogger;

/**
 * A logger that translates message codes into text (see {@link I18nUtils})
 * before passing entries to an SLF4J logger. Entries logged with a code are
 * counted by the {@link LogCounter} that the global log counter factory
 * supplies for that code.
 */
@ThreadSafe
public final class I18nLogger extends LegacyAbstractLogger {

    private static final long serialVersionUID = 1L;

    private static final String FQCN = I18nLogger.class.getName();

    private static final Map<String, LogCounter> COUNTERS = new ConcurrentHashMap<>();

    private static volatile Function<String, LogCounter> counterFactory;

    private final transient Logger delegate;

    private I18nLogger(Logger delegate) {
        this.delegate = delegate;
        this.name = delegate.getName();
    }

    /**
     * Get the logger for a class.
     *
     * @param clazz the class
     * @return the logger
     */
    public static I18nLogger getLogger(Class<?> clazz) {
        return new I18nLogger(LoggerFactory.getLogger(clazz));
    }

    /**
     * Wrap an SLF4J logger.
     *
     * @param logger the logger to wrap
     * @return the wrapping logger, or the logger itself if it is already an
     *         {@link I18nLogger}
     */
    public static I18nLogger getLogger(Logger logger) {
        return logger instanceof I18nLogger ? (I18nLogger) logger : new I18nLogger(logger);
    }

    /**
     * Set the global factory of log counters. Counters made by an earlier
     * factory are dropped.
     *
     * @param factory supplies the counter for a message code
     */
    public static void setLogCounterFactory(Function<String, LogCounter> factory) {
        counterFactory = factory;
        COUNTERS.clear();
    }

    /**
     * Remove the global factory of log counters; entries are no longer
     * counted.
     */
    public static void removeLogCounterFactory() {
        counterFactory = null;
        COUNTERS.clear();
    }

    /**
     * Log a translation at debug level.
     *
     * @param translation the translation
     */
    public void debug(Translation translation) {
        log(Level.DEBUG, translation, null);
    }

    /**
     * Log a translation and an exception at debug level.
     *
     * @param translation the translation
     * @param t the exception
     */
    public void debug(Translation translation, Throwable t) {
        log(Level.DEBUG, translation, t);
    }

    /**
     * Log a translation at warn level.
     *
     * @param translation the translation
     */
    public void warn(Translation translation) {
        log(Level.WARN, translation, null);
    }

    /**
     * Log a translation and an exception at warn level.
     *
     * @param translation the translation
     * @param t the exception
     */
    public void warn(Translation translation, Throwable t) {
        log(Level.WARN, translation, t);
    }

    /**
     * Log a translation at error level.
     *
     * @param translation the translation
     */
    public void error(Translation translation) {
        log(Level.ERROR, translation, null);
    }

    /**
     * Log a translation and an exception at error level.
     *
     * @param translation the translation
     * @param t the exception
     */
    public void error(Translation translation, Throwable t) {
        log(Level.ERROR, translation, t);
    }

    @Override
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return FQCN;
    }

    @Override
    protected void handleNormalizedLoggingCall(
            Level level,
            Marker marker,
            String message,
            Object[] arguments,
            Throwable t) {
        log(level, I18nUtils.formatMessage(message, arguments), t);
    }

    private void log(Level level, Translation translation, Throwable t) {
        if (!delegate.isEnabledForLevel(level)) {
            return;
        }
        count(level, translation.getCode());
        if (delegate instanceof LocationAwareLogger) {
            ((LocationAwareLogger) delegate)
                .log(null, FQCN, level.toInt(), translation.getText(), null, t);
        }
        else {
            delegate.atLevel(level).setCause(t).log(translation.getText());
        }
    }

    private static void count(Level level, String code) {
        final Function<String, LogCounter> factory = counterFactory;
        if (code == null || factory == null) {
            return;
        }
        COUNTERS.computeIfAbsent(code, factory).increment(level.name());
    }

    /**
     * A translated message: its code, if it has one, and its text.
     */
    @Immutable
    public static final class Translation {

        private final String code;
        private final String text;

        /**
         * Constructor.
         *
         * @param code the message code, or null for a plain message
         * @param text the text
         */
        public Translation(String code, String text) {
            this.code = code;
            this.text = text;
        }

        /**
         * @return the message code, or null for a plain message
         */
        public String getCode() {
            return code;
        }

        /**
         * @return the translated text
         */
        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
