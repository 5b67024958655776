package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex;

/**
 * The process of a topic view: statements that transform JSON values.
 */
public interface TopicViewProcess {

    /**
     * Apply the first statement that applies to a value.
     *
     * @param cursor a cursor over the value
     * @return a cursor over the processed value, or {@code null} if no statement applies
     */
    CborIndex.Cursor execute(CborIndex.Cursor cursor);
}
