/*
 * Builds the condition text for the "Added" operator: true when argument1's form chosen by false
 * is null and its form chosen by true is not. The constructor and readObject both call init, so a
 * new or deserialized instance gets the same name and flags.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name = "Added")
public class Added extends Operator {

    private static final long serialVersionUID = -1670116840750215969L;

    public Added() {
        init();
    }

    private void init() {
        this.name = "Added";
        this.supportsSourceTargetProperties = false;
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        // The base class's appendExpression runs first, and this operator's text is appended after
        // whatever it wrote.
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        argument1.appendArgument(s, false, isTrigger);
        s.append(" == null && ");
        argument1.appendArgument(s, true, isTrigger);
        s.append(" != null");
        return s;
    }

    /**
     * Deserialization takes the name and flags from init rather than from the stream.
     */
    private void readObject(ObjectInputStream in) {
        init();
    }
}
