/*
 * Routes an I18nLogger through an SLF4J SubstituteLogger, whose queue records each event's level
 * and formatted message, while a LogStatistics bound to a metric registry counts coded warn and
 * error entries per code and level. Counting lasts from the LogStatistics' construction until
 * dispose, so entries logged afterwards still reach the logger but are not counted.
 */
package com.dortaria.diffusion.logs.i18n;

import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.LogStatistics;
import com.dortaria.diffusion.statistics.MeasuredEntityName;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

/**
 * Translation of log messages, and the counting of coded entries into the metric registry by
 * {@link LogStatistics}.
 */
class I18nLoggerTest {

    @Test
    void codedEntriesAreTranslatedAndCounted() {
        final Queue<SubstituteLoggingEvent> entries = new LinkedBlockingQueue<>();
        final I18nLogger logger = I18nLogger.getLogger(new SubstituteLogger("test", entries, false));
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        final LogStatistics statistics = new LogStatistics(registry);
        try {
            // A code with no translation is written as the code followed by its arguments joined
            // with a comma and a space, as the expected messages show.
            logger.warn("TEST_UNKNOWN_CODE", "a", 2);
            logger.warn("TEST_UNKNOWN_CODE", "b", 3);
            logger.error("TEST_UNKNOWN_CODE");
            logger.info("plain {} message", "x");
        }
        finally {
            statistics.dispose();
        }
        // Logged after dispose, so the warn count stays at 2 although three warnings with this
        // code are logged.
        logger.warn("TEST_UNKNOWN_CODE", "c", 4);

        assertEquals(List.of(
            "WARN TEST_UNKNOWN_CODE a, 2",
            "WARN TEST_UNKNOWN_CODE b, 3",
            "ERROR TEST_UNKNOWN_CODE",
            "INFO plain x message",
            "WARN TEST_UNKNOWN_CODE c, 4"),
            entries.stream().map(e -> e.getLevel() + " " + e.getMessage()).collect(Collectors.toList()));
        final MeasuredEntityName code = createMeasuredEntityName("log").dimension("code", "TEST_UNKNOWN_CODE");
        assertEquals(2, registry.getRegisteredMetrics().get(code.dimension("level", "warn"))
            .getSecond().get("count").longValue());
        assertEquals(1, registry.getRegisteredMetrics().get(code.dimension("level", "error"))
            .getSecond().get("count").longValue());
        // Only the warn and error names exist under the log class; the plain info message adds no
        // metric.
        assertEquals(2, registry.getMeasuredEntityNamesByClass("log").getSecond().size());
    }
}
