/*
 * Parses metric alert specifications with a MetricAlertParser and checks the resulting model:
 * metric and server names, topic properties, a topic path built from a sample's JSON value, and
 * where and disable_until conditions evaluated against samples with a job dimension. Malformed
 * specifications must throw ParserException.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.statistics.MetricSampleImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Metric alert specifications parsed into the models that the alert manager applies to samples.
 */
class MetricAlertParserTest {

    private final MetricAlertParser parser = new MetricAlertParser();

    @Test
    void specificationIsParsedIntoConditionsAndATopic() throws Exception {
        final MetricAlertModel model = parse("select sessions from_server s1"
            + " into_topic alerts/<scalar(/dimensions/job)>/high with_properties { TIDY_ON_UNSUBSCRIBE: 'true' }"
            + " where value > 10 and (dimensions.job = 'build' or not dimensions.job != \"test\")"
            + " disable_until value <= 5");

        assertEquals("sessions", model.getMetricName());
        assertEquals("s1", model.getServerName());
        assertEquals(Map.of("TIDY_ON_UNSUBSCRIBE", "true"), model.getSpecification().getProperties());
        assertFalse(model.isPathStaticallyKnown());
        // Only the part before the scalar expression can be given without a value.
        assertEquals("alerts/", model.getPathWithoutValue());
        final IBytes value = (IBytes) new DataTypesImpl().json()
            .fromJsonString("{\"value\": 12, \"dimensions\": {\"job\": \"build\"}}");
        // scalar(/dimensions/job) takes the job string from the JSON value, so build replaces the
        // expression.
        assertEquals("alerts/build/high", model.getPathWithValue(value));

        assertTrue(model.matchesWhereCondition(sample("build", 11)));
        // not dimensions.job != "test" holds for job test, so the or clause admits it.
        assertTrue(model.matchesWhereCondition(sample("test", 11)));
        assertFalse(model.matchesWhereCondition(sample("deploy", 11)));
        // value > 10 is strict, so 10 fails even for build.
        assertFalse(model.matchesWhereCondition(sample("build", 10)));
        assertTrue(model.hasDisablementClause());
        assertTrue(model.matchesDisableUntilCondition(sample("build", 5)));
        // disable_until value <= 5 holds for 5 but not for 6.
        assertFalse(model.matchesDisableUntilCondition(sample("build", 6)));
    }

    @Test
    void invalidSpecificationsAreRejected() {
        // Each differs from a valid form in one part: no into_topic clause, a word where a number
        // is compared, a field other than value or dimensions, a scalar argument without a leading
        // slash, an unclosed property brace, and a trailing word.
        for (String specification : List.of(
            "select sessions",
            "select sessions into_topic a/b where value > ten",
            "select sessions into_topic a/b where size > 1",
            "select sessions into_topic a/<scalar(job)> ",
            "select sessions into_topic a/b with_properties { P: 'x' ",
            "select sessions into_topic a/b extra")) {
            assertThrows(ParserException.class, () -> parse(specification), specification);
        }
    }

    private MetricAlertModel parse(String specification) throws ParserException {
        return parser.parse(new MetricAlertImpl("alert", specification, null));
    }

    private static MetricSampleImpl sample(String job, double value) {
        return new MetricSampleImpl("sessions", List.of("job"), List.of(job), null, value);
    }
}
