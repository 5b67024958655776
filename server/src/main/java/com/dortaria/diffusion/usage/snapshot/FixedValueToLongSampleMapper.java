package com.dortaria.diffusion.usage.snapshot;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link SampleMapper} for mapping to a fixed value.
 */
@ThreadSafe
final class FixedValueToLongSampleMapper extends AbstractSampleMapper<Long> {
    private final long fixedValue;

    /**
     * Constructor.
     *
     * @param fixedValue the value every sample is mapped to
     */
    FixedValueToLongSampleMapper(long fixedValue) {
        super(Long.class);
        this.fixedValue = fixedValue;
    }

    /**
     * {@inheritDoc}.  Returns a fixed value
     *
     * @param sample {@inheritDoc}
     * @return a fixed value
     */
    @Override
    protected Long doApply(SampleData sample) {
        // The sample is ignored, so this never throws and the inherited exceptionDefaultValue is
        // never reached.
        return fixedValue;
    }

    /**
     * @return the name of the sample mapper
     */
    @Override
    public String toString() {
        // Example: a fixed value of 1 prints as FixedValueToLongSampleMapper(1).
        return this.getClass().getSimpleName() +
            '(' + fixedValue + ')';
    }
}
