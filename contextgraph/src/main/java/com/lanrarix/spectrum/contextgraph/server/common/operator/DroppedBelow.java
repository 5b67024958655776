/*
 * Builds the condition text for "Dropped Below" by passing argument1, argument2 and the operation
 * name "droppedBelow" to QueryOperationConfig.appendChangeOperation, after the base class's
 * appendExpression has run. init runs on construction and on deserialization.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name = "DroppedBelow")
public class DroppedBelow extends Operator {

    private static final long serialVersionUID = -1219280521846373208L;

    public DroppedBelow() {
        init();
    }

    private void init() {
        // Unlike DecreasedBy, supportsTimeSpan is left at its base value. The operator is marked
        // numeric-only, using a comparison value and not supporting source or target properties.
        this.name = "Dropped Below";
        this.numericOnly = true;
        this.comparisonValueIgnored = false;
        this.supportsSourceTargetProperties = false;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        // isIgnoreCase is not passed on, so case handling plays no part in this operator's text.
        return QueryOperationConfig.appendChangeOperation(s, argument1, argument2, "droppedBelow", isTrigger);
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
