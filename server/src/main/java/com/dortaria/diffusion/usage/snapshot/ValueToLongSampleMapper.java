package com.dortaria.diffusion.usage.snapshot;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link SampleMapper} for mapping a sample to its value.  This is targeted at samples without their own labels.
 */
@ThreadSafe
final class ValueToLongSampleMapper extends AbstractSampleMapper<Long> {
    /**
     * Constructor.
     */
    ValueToLongSampleMapper() {
        super(Long.class);
    }

    @Override
    public boolean test(SampleData sample) {
        // Labelled samples are rejected, so only unlabelled values are read.
        return sample.labelNames().isEmpty();
    }

    /**
     * {@inheritDoc}.  Takes the sample value, truncated to a long.
     *
     * @param sample {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    protected Long doApply(SampleData sample) {
        // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. NaN becomes 0, and
        // out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        return (long) sample.value();
    }
}
