/*
 * Tests whether a text value inside a CBOR document equals, or differs from, a fixed string. The
 * constructor encodes the string to UTF-8 once and picks one of two shared functions. isTrue reads
 * the scalar at the pointer and hands those bytes to the scalar's stringEquals. A read failure
 * makes the condition false.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link Condition} that focuses on string content for
 * comparisons.
 */
@Immutable
public final class StringCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(StringCondition.class);

    /**
     * The comparison uses raw UTF-8 bytes rather than a String. NOT_EQUALS is the exact negation
     * of EQUALS for every scalar that is read.
     */
    private static final BiFunction<CborScalar, byte[], Boolean> EQUALS_FUNCTION =
        (scalar, utf8Bytes) -> scalar.stringEquals(utf8Bytes);
    private static final BiFunction<CborScalar, byte[], Boolean> NOT_EQUALS_FUNCTION =
        (scalar, utf8Bytes) -> !scalar.stringEquals(utf8Bytes);

    private final JSONPointer thePointer;
    private final byte[] theUtf8Bytes;
    private final BiFunction<CborScalar, byte[], Boolean> theFunction;

    /**
     * Construct condition.
     *
     * @param pointer the JSON pointer to referenced values.
     * @param operator the operation to apply.
     * @param value the value compare.
     * @throws InvalidProcessException if the operator is unsupported by the
     * condition.
     */
    public StringCondition(JSONPointer pointer, Condition.Operator operator, String value)
        throws InvalidProcessException {
        super(operator);
        thePointer = pointer;
        // Encoding once here means every evaluation reuses the same byte array; the array is
        // private and only ever read.
        theUtf8Bytes = value.getBytes(StandardCharsets.UTF_8);

        // Only EQUALS and NOT_EQUALS are supported; ordering operators such as LESS_THAN fail
        // construction with InvalidProcessException.
        switch (operator) {
            case EQUALS:
                theFunction = EQUALS_FUNCTION;
                break;
            case NOT_EQUALS:
                theFunction = NOT_EQUALS_FUNCTION;
                break;
            default:
                throw new InvalidProcessException("Unsupported string operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            return theFunction.apply(cursor.readScalar(thePointer), theUtf8Bytes);
        } catch (InvalidCborException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} condition failed to apply : {}", this, ex.getMessage());
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode and Arrays.equals compare array contents. Plain array equality would
        // compare identity, so two conditions built from the same string would never be equal.
        return Objects.hash(getOperator(), thePointer, Arrays.hashCode(theUtf8Bytes));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof StringCondition)) {
            return false;
        }

        StringCondition other = (StringCondition) obj;
        return getOperator() == other.getOperator()
            && thePointer.equals(other.thePointer)
            && Arrays.equals(theUtf8Bytes, other.theUtf8Bytes);
    }

    @Override
    public String toString() {
        // Decoding the stored bytes gives back the original string, shown in single quotes after
        // the pointer and operator symbol.
        return thePointer.toString()
            + ' '
            + getOperator().getSymbol()
            + " '"
            + new String(theUtf8Bytes, StandardCharsets.UTF_8)
            + '\'';
    }

}
