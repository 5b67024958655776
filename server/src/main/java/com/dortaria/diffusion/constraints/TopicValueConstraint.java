package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Compares the current value of the topic with a value.
 */
@Immutable
public final class TopicValueConstraint implements Constraint {

    private final UpdateConstraint.Operator operator;
    private final TopicType valueType;
    private final IBytes bytes;

    /**
     * Constructor.
     *
     * @param operator the comparison
     * @param valueType the type of the value
     * @param bytes the serialised value
     */
    public TopicValueConstraint(UpdateConstraint.Operator operator, TopicType valueType, IBytes bytes) {
        this.operator = Objects.requireNonNull(operator);
        this.valueType = Objects.requireNonNull(valueType);
        this.bytes = Objects.requireNonNull(bytes);
    }

    /** @return the comparison */
    public UpdateConstraint.Operator getOperator() {
        return operator;
    }

    /** @return the type of the value */
    public TopicType getValueType() {
        return valueType;
    }

    /** @return the serialised value */
    public IBytes getBytes() {
        return bytes;
    }

    @Override
    public int getId() {
        return 2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicValueConstraint)) {
            return false;
        }
        final TopicValueConstraint other = (TopicValueConstraint) o;
        return operator == other.operator && valueType == other.valueType && bytes.equals(other.bytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, valueType, bytes);
    }

    @Override
    public String toString() {
        return "TopicValue[" + operator + " " + valueType + "]";
    }
}
