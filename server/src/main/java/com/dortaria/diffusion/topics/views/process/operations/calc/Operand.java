package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.topics.views.process.operations.OperationException;

/**
 * An operand of a calculation: a number, or a field of the value processed.
 */
public interface Operand extends RuntimeToken {

    /**
     * @param cursor a cursor over the value processed
     * @return the number
     * @throws OperationException if the operand has no number for the value
     */
    CalcValue getValue(CborIndex.Cursor cursor) throws OperationException;
}
