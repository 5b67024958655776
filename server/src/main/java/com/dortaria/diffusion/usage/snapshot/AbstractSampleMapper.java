package com.dortaria.diffusion.usage.snapshot;

/**
 * Base implementation of sample mapper with special support for returning a default value if an exception occurs
 * whilst extracting the required value from the sample.
 *
 * @param <T> the data type represented by the sample
 */
abstract class AbstractSampleMapper<T> implements SampleMapper<T> {
    /**
     * getDataType returns this as is. Callers use it to pick a details map and to cast the result
     * of apply, so it must match T.
     */
    private final Class<T> dataType;

    /**
     * Constructor taking the data type that the derived class is expected to supply.  The specified data type is
     * expected to match the type of data used when mapping the sample - see {@link SampleMapper#getDataType()}
     *
     * @param dataType the data type
     */
    /*default*/ AbstractSampleMapper(Class<T> dataType) {
        this.dataType = dataType;
    }

    /**
     * Maps a sample, returning {@link #exceptionDefaultValue()} if an exception occurs whilst mapping it.
     *
     * @param sample the sample being mapped
     * @return the expected value
     */
    @Override
    public final T apply(SampleData sample) {
        try {
            // Any Exception, such as a bad parse or a missing index, becomes
            // exceptionDefaultValue(). A subclass that doesn't override that method gets an
            // UnsupportedOperationException here instead.
            return doApply(sample);
        } catch (Exception e) {
            return exceptionDefaultValue();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public final Class<T> getDataType() {
        return dataType;
    }

    /**
     * The sample mapping logic.
     *
     * @param sample the sample being mapped
     * @return the expected value
     */
    protected abstract T doApply(SampleData sample);

    /**
     * @return the name of the sample mapper
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
