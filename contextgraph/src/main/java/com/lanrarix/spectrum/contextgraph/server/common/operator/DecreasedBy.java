/*
 * Builds the condition text for "Decreased By" by handing argument1, argument2 and the operation
 * name "decreasedBy" to QueryOperationConfig.appendChangeOperation, after the base class's
 * appendExpression has run. init sets the name and flags on construction and again on
 * deserialization.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name = "DecreasedBy")
public class DecreasedBy extends Operator {

    private static final long serialVersionUID = 258577666517010662L;

    public DecreasedBy() {
        init();
    }

    private void init() {
        this.name = "Decreased By";
        // The flags mark the operator as numeric-only, using a time span and a comparison value,
        // and not supporting source or target properties.
        this.numericOnly = true;
        this.supportsTimeSpan = true;
        this.comparisonValueIgnored = false;
        this.supportsSourceTargetProperties = false;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        // isIgnoreCase plays no part here: only the arguments, the operation name and isTrigger
        // reach appendChangeOperation.
        return QueryOperationConfig.appendChangeOperation(s, argument1, argument2, "decreasedBy", isTrigger);
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
