package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex;

/**
 * A statement of a topic view process.
 */
public interface Statement {

    /**
     * Apply the statement to a value.
     *
     * @param cursor a cursor over the value
     * @return a cursor over the processed value, or {@code null} if the statement does not apply to the value
     */
    CborIndex.Cursor process(CborIndex.Cursor cursor);
}
