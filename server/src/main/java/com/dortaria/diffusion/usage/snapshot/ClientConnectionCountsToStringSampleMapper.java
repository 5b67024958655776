package com.dortaria.diffusion.usage.snapshot;

import java.util.Collections;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link SampleMapper} for mapping a sample to a {@link String} that represents a {@link java.util.Map} containing
 * the client connection counts.
 * <p>
 * Key name: {@link #WEBSOCKET_JAVA_GATEWAY_CLIENT_ALIAS}
 */
@ThreadSafe
final class ClientConnectionCountsToStringSampleMapper extends AbstractSampleMapper<String> {
    static final String DEFAULT_VALUE_WHEN_EXCEPTION = "ex";

    /**
     * Returned when no label matches. This is "{}", the text an empty map prints.
     */
    static final String EMPTY_MAP_STRING = Collections.emptyMap().toString();

    private static final String WEBSOCKET_JAVA_GATEWAY_CLIENT = "websocket_java_gateway_client";

    private static final String WEBSOCKET_JAVA_GATEWAY_CLIENT_ALIAS = "wjgc";

    /**
     * Constructor.
     */
    ClientConnectionCountsToStringSampleMapper() {
        super(String.class);
    }

    @Override
    public boolean test(SampleData sample) {
        // Samples with no labels are rejected, so doApply only sees labelled samples when called
        // through the creator.
        return sample.labelNames().isEmpty() == false;
    }

    /**
     * {@inheritDoc}.  Looks for a label named {@link #WEBSOCKET_JAVA_GATEWAY_CLIENT} and maps its value, parsed as
     * a long, under the key {@link #WEBSOCKET_JAVA_GATEWAY_CLIENT_ALIAS}.
     *
     * @param sample {@inheritDoc}
     * @return a map represented as a string, or {@link #EMPTY_MAP_STRING} if a match is not found
     */
    @Override
    protected String doApply(SampleData sample) {
        for (int i = 0; i < sample.labelNames().size(); ++i) {
            String name = sample.labelNames().get(i);

            if (WEBSOCKET_JAVA_GATEWAY_CLIENT.equals(name)) {
                // Values are matched to names by index. A value that isn't a whole number, or a
                // missing index, throws, and apply then returns "ex".
                long value = Long.parseLong(sample.labelValues().get(i));
                // Only the first matching label is used. Example: a label value of "3" gives
                // "{wjgc=3}".
                return Collections.singletonMap(WEBSOCKET_JAVA_GATEWAY_CLIENT_ALIAS, value).toString();
            }
        }

        return EMPTY_MAP_STRING;
    }

    /**
     * @return {@link #DEFAULT_VALUE_WHEN_EXCEPTION}
     */
    @Override
    public String exceptionDefaultValue() {
        return DEFAULT_VALUE_WHEN_EXCEPTION;
    }
}
