package com.dortaria.diffusion.logs.i18n;

import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.LogStatistics;
import com.dortaria.diffusion.statistics.MeasuredEntityName;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

/**
 * Translation of log messages, and the counting of coded entries into the metric registry by
 * {@link LogStatistics}.
 */
class I18nLoggerTest {

    private final RecordingLogger delegate = new RecordingLogger();

    @Test
    void codedEntriesAreTranslatedAndCounted() {
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        final LogStatistics statistics = new LogStatistics(registry);
        final I18nLogger logger = I18nLogger.getLogger(delegate);
        try {
            logger.warn("TEST_UNKNOWN_CODE", "a", 2);
            logger.warn("TEST_UNKNOWN_CODE", "b", 3);
            logger.error("TEST_UNKNOWN_CODE");
            logger.info("plain {} message", "x");
        }
        finally {
            statistics.dispose();
        }
        logger.warn("TEST_UNKNOWN_CODE", "c", 4);

        assertEquals(List.of(
            "WARN TEST_UNKNOWN_CODE a, 2",
            "WARN TEST_UNKNOWN_CODE b, 3",
            "ERROR TEST_UNKNOWN_CODE",
            "INFO plain x message",
            "WARN TEST_UNKNOWN_CODE c, 4"), delegate.entries);
        final MeasuredEntityName code = createMeasuredEntityName("log").dimension("code", "TEST_UNKNOWN_CODE");
        assertEquals(2, registry.getRegisteredMetrics().get(code.dimension("level", "warn"))
            .getSecond().get("count").longValue());
        assertEquals(1, registry.getRegisteredMetrics().get(code.dimension("level", "error"))
            .getSecond().get("count").longValue());
        assertEquals(2, registry.getMeasuredEntityNamesByClass("log").getSecond().size());
    }

    @Test
    void disabledLevelsAreNeitherLoggedNorCounted() {
        delegate.enabled = Level.WARN;
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        final LogStatistics statistics = new LogStatistics(registry);
        try {
            I18nLogger.getLogger(delegate).info("TEST_UNKNOWN_CODE");
        }
        finally {
            statistics.dispose();
        }
        assertEquals(List.of(), delegate.entries);
        assertEquals(0, registry.getMeasuredEntityNamesByClass("log").getSecond().size());
    }

    /** Records the entries at or above a level. */
    private static final class RecordingLogger extends LegacyAbstractLogger {

        private static final long serialVersionUID = 1L;

        private final transient List<String> entries = new ArrayList<>();

        private Level enabled = Level.TRACE;

        RecordingLogger() {
            name = "recording";
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(
                Level level, Marker marker, String message, Object[] arguments, Throwable t) {
            entries.add(level + " " + message);
        }

        @Override
        public boolean isTraceEnabled() {
            return enabled.toInt() <= Level.TRACE.toInt();
        }

        @Override
        public boolean isDebugEnabled() {
            return enabled.toInt() <= Level.DEBUG.toInt();
        }

        @Override
        public boolean isInfoEnabled() {
            return enabled.toInt() <= Level.INFO.toInt();
        }

        @Override
        public boolean isWarnEnabled() {
            return enabled.toInt() <= Level.WARN.toInt();
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
