/*
 * Builds the suffix test for "Ends With": "X != null && X.toString().endsWith(Y)", where X is
 * argument1's true-form and Y is argument2. When ignoreCase is set, both sides are upper-cased.
 * init limits supportedTypes to "string" and runs both on construction and on deserialization.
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
@XmlType(name = "EndsWith")
public class EndsWith extends Operator {

    private static final long serialVersionUID = 7319817920485182687L;

    /**
     * supportedTypes in every instance refers to this one static list, so changing it through any
     * instance changes it for all.
     */
    private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<String>(Arrays.asList("string"));

    public EndsWith() {
        init();
    }

    private void init() {
        this.name = "Ends With";
        this.comparisonValueIgnored = false;
        this.supportedTypes = SUPPORTED_TYPES;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        argument1.appendArgument(s, true, isTrigger);
        // The && short-circuit makes a null value give false before toString is reached, so a
        // missing value never counts as ending with anything.
        s.append(" != null && ");
        argument1.appendArgument(s, true, isTrigger);
        // A literal argument2 is written already upper-cased by appendArgumentUpperCase. Any other
        // argument is followed by ".toUpperCase()", so it is converted when the expression is
        // evaluated.
        if (isIgnoreCase) {
            s.append(".toString().toUpperCase().endsWith(");
            if (argument2 instanceof LiteralArgument) {
                ((LiteralArgument) argument2).appendArgumentUpperCase(s);
            } else {
                argument2.appendArgument(s, true, isTrigger);
                s.append(".toUpperCase()");
            }
        } else {
            s.append(".toString().endsWith(");
            argument2.appendArgument(s, true, isTrigger);
        }
        s.append(')');
        return s;
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
