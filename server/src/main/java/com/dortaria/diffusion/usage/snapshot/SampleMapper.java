package com.dortaria.diffusion.usage.snapshot;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Interface for mapping a generic sample to a specific data type.
 */
public interface SampleMapper<T>
    extends Function<SampleData, T>, Predicate<SampleData> {
    /**
     * @return the type of data the sample is mapped to.  Never null
     */
    Class<T> getDataType();

    /**
     * @return the default value to return whilst mapping the sample in the event of an exception.  By default
     * an {@link UnsupportedOperationException} is thrown
     */
    default T exceptionDefaultValue() {
        // This is reached from AbstractSampleMapper.apply's catch. A mapper that can fail must
        // override this method, or the original exception is replaced by this one.
        throw new UnsupportedOperationException(
            "The sample mapper is expected to override this method if an exception can occur whilst extracting the" +
                " required value from the sample");
    }

    @Override
    default boolean test(SampleData sample) {
        // Every sample is accepted. Mappers that need a particular label shape override this.
        return true;
    }
}
