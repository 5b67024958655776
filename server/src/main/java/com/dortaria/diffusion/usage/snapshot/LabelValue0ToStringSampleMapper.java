package com.dortaria.diffusion.usage.snapshot;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link SampleMapper} for mapping a sample to the value of its first label.
 */
@ThreadSafe
final class LabelValue0ToStringSampleMapper extends AbstractSampleMapper<String> {
    static final String DEFAULT_VALUE_WHEN_EXCEPTION = "ex";

    /**
     * Constructor.
     */
    LabelValue0ToStringSampleMapper() {
        super(String.class);
    }

    @Override
    public boolean test(SampleData sample) {
        // Only samples with at least one label name pass.
        return sample.labelNames().isEmpty() == false;
    }

    /**
     * {@inheritDoc}.  Takes the first label value as a string
     *
     * @param sample {@inheritDoc}
     * @return the first label value as a string
     */
    @Override
    protected String doApply(SampleData sample) {
        // The first value is used whatever its label name. An empty value list throws, and apply
        // then returns "ex".
        return sample.labelValues().get(0);
    }

    /**
     * @return {@link #DEFAULT_VALUE_WHEN_EXCEPTION}
     */
    @Override
    public String exceptionDefaultValue() {
        return DEFAULT_VALUE_WHEN_EXCEPTION;
    }
}
