/*
 * Operand that reads its number from the CBOR document at a JSON pointer each time it is
 * evaluated. getValue asks the cursor for the scalar, and createValue turns a long, a double or a
 * numeric string into a LongValue or DecimalValue. Any lookup or conversion failure becomes an
 * OperationException that names the pointer.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.process.operations.OperationException;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

/**
 * A value that is read from a field in the CBOR.
 *
 */
@Immutable
public final class Field implements Operand {
    private final JSONPointer thePointer;

    /**
     * Constructor.
     *
     * @param pointer CBOR Pointer to the field to be read
     */
    public Field (JSONPointer pointer) {
        thePointer = pointer;
    }

    @Override
    public CalcValue getValue(CborIndex.Cursor cursor) throws OperationException {
        try {
            return createValue(cursor.readScalar(thePointer));
        } catch (InvalidCborException ex) {
            throw new OperationException("Field '" + thePointer + "' not found");
        } catch (NumberFormatException e) {
            throw new OperationException("Field '" + thePointer + "' could not be read as a number");
        }
    }

    private static CalcValue createValue(CborScalar scalar) throws NumberFormatException {
        switch (scalar.type()) {
        case LONG:
            return new LongValue(scalar.asLong());
        // Strings are parsed as numbers: "42" gives LongValue 42, "4.2" gives DecimalValue 4.2,
        // and "x" makes BigDecimal throw NumberFormatException, which getValue reports.
        case STRING:
            String stringValue = scalar.toString();
            try {
                return new LongValue(Long.parseLong(stringValue));
            } catch (NumberFormatException ex) {
                return new DecimalValue(new BigDecimal(stringValue));
            }
        case DOUBLE:
            return new DecimalValue(scalar.asDecimal());
        // Other scalar types, such as booleans and null, are rejected as not numbers.
        default:
            throw new NumberFormatException("Not a number");
        }
    }

    @Override
    public int hashCode() {
        return thePointer.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Field)) {
            return false;
        }
        Field other = (Field) obj;
        return thePointer.equals(other.thePointer);
    }

    @Override
    public String toString() {
        return thePointer.toString();
    }
}
