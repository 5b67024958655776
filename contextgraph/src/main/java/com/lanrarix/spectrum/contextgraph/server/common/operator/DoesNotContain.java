/*
 * Builds the negated substring test for "Does Not Contain". It produces "(X == null ||
 * !X.toString().contains(Y))", where X is argument1's true-form and Y is argument2, with both
 * sides upper-cased when ignoreCase is set. init limits supportedTypes to "string" and runs both
 * on construction and on deserialization.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;
import com.lanrarix.spectrum.contextgraph.server.common.argument.LiteralArgument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@XmlRootElement
@XmlType(name = "DoesNotContain")
public class DoesNotContain extends Operator {

    private static final long serialVersionUID = 5168922850530639263L;

    /**
     * This list is shared by every instance through supportedTypes, so changing it through one
     * instance changes it for all.
     */
    private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<String>(Arrays.asList("string"));

    public DoesNotContain() {
        init();
    }

    private void init() {
        this.name = "Does Not Contain";
        this.comparisonValueIgnored = false;
        this.supportedTypes = SUPPORTED_TYPES;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        // The outer parentheses keep the || inside one group. Without them, the text would split
        // wrongly when another clause is joined to it with &&.
        s.append('(');
        argument1.appendArgument(s, true, isTrigger);
        // A null value makes the condition true: a missing value counts as not containing the
        // text, and the || stops evaluation before toString is called on null.
        s.append(" == null || !");
        argument1.appendArgument(s, true, isTrigger);
        // A literal argument2 is upper-cased while the expression is built. Any other argument is
        // upper-cased at evaluation time through the appended ".toUpperCase()".
        if (isIgnoreCase) {
            s.append(".toString().toUpperCase().contains(");
            if (argument2 instanceof LiteralArgument) {
                ((LiteralArgument) argument2).appendArgumentUpperCase(s);
            } else {
                argument2.appendArgument(s, true, isTrigger);
                s.append(".toUpperCase()");
            }
        } else {
            s.append(".toString().contains(");
            argument2.appendArgument(s, true, isTrigger);
        }
        s.append("))");
        return s;
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
