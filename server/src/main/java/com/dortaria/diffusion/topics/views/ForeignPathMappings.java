package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

/**
 * The scalar path mappings of a topic view that read values from topics at other parts of the source topic path.
 */
public interface ForeignPathMappings {

    /**
     * Read the scalar value for each mapping.
     *
     * @param context the evaluation context
     * @param viewContext the topic view context
     * @param value the new value of the source topic
     * @param recordDependencies whether to record that the source topic depends on the topics read
     * @return a value for each mapping, {@code null} where a value is missing, or {@code null} if the mappings cannot
     *         apply to the source topic
     */
    CborScalar[] extractForeignScalarValues(
        TopicViewEvaluationContext context,
        TopicViewContext viewContext,
        IBytes value,
        boolean recordDependencies);

    /**
     * Creates {@link ForeignPathMappings}.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * @param pathMappings the scalar path mappings, in order of their indexes
         * @return the foreign path mappings
         */
        ForeignPathMappings create(List<ScalarPathMapping> pathMappings);
    }
}
