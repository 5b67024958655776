package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;
import com.dortaria.repackaged.jackson.core.io.JsonStringEncoder;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

/**
 * A scalar value held in its JSON text representation.
 *
 */
@Immutable
public final class Value {
    /**
     * Shared instance for JSON null, returned for every NULL scalar. Equality compares JSON text,
     * so any value rendering as null is equal to it.
     */
    public static final Value NULL_VALUE = new Value();
    private final String theJsonValue;

    /**
     * Parse a CBOR scalar into a value.
     *
     * @param scalar the scalar.
     * @return the value.
     * @throws OperationException if the value is invalid.
     */
    public static Value fromCborScalar(CborScalar scalar) throws OperationException {
        try {
            switch (scalar.type()) {
            case BOOLEAN:
                return new Value(scalar.asBoolean());
            case DOUBLE:
                return new Value(scalar.asDecimal());
            case LONG:
                return new Value(scalar.asLong());
            case NULL:
                return NULL_VALUE;
            case STRING:
                return new Value(scalar.toString());
            default:
                throw new OperationException("Unknown scalar type");
            }
        } catch (InvalidProcessException | NumberFormatException ex) {
            // Both accessor NumberFormatExceptions and the constructor's rejection of an
            // unsupported type surface as OperationException, carrying the scalar text and the
            // cause message.
            throw new OperationException("Failed to parse " + scalar.toString() + " : " + ex.getMessage());
        }
    }

    /**
     * Constructor.
     *
     * @param value the value as an object.
     * @throws InvalidProcessException if the value is of an unsupported type.
     */
    public Value(Object value) throws InvalidProcessException {
        if (value instanceof String) {
            // The text is escaped for JSON and wrapped in double quotes, so ab renders as "ab".
            theJsonValue = '"' + new String(JsonStringEncoder.getInstance().quoteAsString((String) value)) + '"';
        } else if (value instanceof Long) {
            theJsonValue = Long.toString((Long) value);
        } else if (value instanceof BigDecimal) {
            theJsonValue = value.toString();
        } else if (value instanceof Boolean) {
            theJsonValue = Boolean.toString((Boolean) value);
        } else {
            throw new InvalidProcessException("Unsupported value type");
        }
    }

    /**
     * Used only to build NULL_VALUE.
     */
    private Value() {
        theJsonValue = "null";
    }

    /**
     *
     * @return the Json representation of the value.
     */
    public String getJsonValue() {
        return theJsonValue;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the rendered text. Long 1 and BigDecimal 1 both give "1" and
        // are equal, while BigDecimal 1.0 gives "1.0" and is not.
        return theJsonValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Value)) {
            return false;
        }
        Value other = (Value) obj;
        return theJsonValue.equals(other.theJsonValue);
    }

    @Override
    public String toString() {
        return theJsonValue;
    }
}
