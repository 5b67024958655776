/*
 * Builds a case-sensitive or case-insensitive substring test for the "Contains" operator. It
 * writes the true-form of argument1, guards it against null, turns it to a string and checks
 * whether it contains argument2. init limits supportedTypes to "string" and marks the comparison
 * value as used, and both the constructor and readObject call it.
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
@XmlType(name = "Contains")
public class Contains extends Operator {

    private static final long serialVersionUID = -8891976490773850344L;

    /**
     * Each instance's supportedTypes points at this one static list, so a change made through any
     * instance shows up in all of them.
     */
    private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<String>(Arrays.asList("string"));

    public Contains() {
        init();
    }

    private void init() {
        this.name = "Contains";
        this.comparisonValueIgnored = false;
        this.supportedTypes = SUPPORTED_TYPES;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        argument1.appendArgument(s, true, isTrigger);
        // Thanks to && short-circuiting, a null value makes the test false before toString is
        // reached.
        s.append(" != null && ");
        argument1.appendArgument(s, true, isTrigger);
        // With ignoreCase set, both sides are upper-cased. A literal is written already
        // upper-cased through appendArgumentUpperCase. Any other argument is followed by
        // ".toUpperCase()", so it is upper-cased when the expression is evaluated.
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
        s.append(')');
        return s;
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
