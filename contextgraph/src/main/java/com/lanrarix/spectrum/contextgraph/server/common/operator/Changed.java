/*
 * Builds the condition text for "Changed": true only when both forms of argument1 are non-null and
 * util.QueryOperations.equals reports them unequal. argument2 and isIgnoreCase are passed to the
 * base class but not used in this operator's own text. init runs both on construction and on
 * deserialization.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name = "Changed")
public class Changed extends Operator {

    private static final long serialVersionUID = 6806877398652592087L;

    public Changed() {
        init();
    }

    private void init() {
        this.name = "Changed";
        this.supportsSourceTargetProperties = false;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        argument1.appendArgument(s, false, isTrigger);
        // The two null checks come before the equals call and are joined by &&, so a value that is
        // absent on either side makes the whole expression false. For example, first form null and
        // second form 5 stops at the first check, which leaves that case to an operator such as
        // Added.
        s.append(" != null && ");
        argument1.appendArgument(s, true, isTrigger);
        s.append(" != null && !util.QueryOperations.equals(");
        argument1.appendArgument(s, false, isTrigger);
        s.append(", ");
        argument1.appendArgument(s, true, isTrigger);
        s.append(')');
        return s;
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
