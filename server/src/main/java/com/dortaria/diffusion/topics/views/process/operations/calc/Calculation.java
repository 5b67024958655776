package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.topics.views.process.operations.OperationException;

/**
 * A calculation of a topic view process.
 */
public interface Calculation {

    /**
     * @param cursor a cursor over the value processed
     * @return the result as JSON text
     * @throws OperationException if the calculation fails for the value
     */
    String calculate(CborIndex.Cursor cursor) throws OperationException;
}
