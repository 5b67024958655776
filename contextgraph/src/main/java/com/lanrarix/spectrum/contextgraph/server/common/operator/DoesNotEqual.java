/*
 * Builds the condition text for "Does Not Equal" by writing "!" and then the text from
 * QueryOperationConfig.appendOperation, after the base class's appendExpression has run. init sets
 * the name and marks the comparison value as used, on construction and on deserialization.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name = "DoesNotEqual")
public class DoesNotEqual extends Operator {

    private static final long serialVersionUID = 262121351896146758L;

    public DoesNotEqual() {
        init();
    }

    private void init() {
        this.name = "Does Not Equal";
        this.comparisonValueIgnored = false;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        // The isIgnoreCase flag picks the operation name passed on: "equalsIgnoreCase" when set,
        // "equals" otherwise.
        String operation = isIgnoreCase ? "equalsIgnoreCase" : "equals";
        // The "!" goes in before appendOperation is called, so it comes ahead of everything that
        // method appends.
        s.append('!');
        return QueryOperationConfig.appendOperation(s, argument1, argument2, operation, isTrigger);
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
