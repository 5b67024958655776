package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A {@link ScalarDependency} on a topic that exists, with the value and scalar last read from it.
 */
public interface ScalarValueDependency extends ScalarDependency {

    /**
     * @return the topic value last read, or {@code null}
     */
    IBytes getPreviousValue();

    /**
     * @return the scalar last read, or {@code null}
     */
    CborScalar getScalarValue();

    /**
     * Record the value and scalar read now.
     *
     * @param value the topic value
     * @param scalarValue the scalar
     */
    void modify(IBytes value, CborScalar scalarValue);

    /**
     * @return a dependency on the path of the topic, for when the topic is removed
     */
    ScalarPathDependency asPathDependency();
}
