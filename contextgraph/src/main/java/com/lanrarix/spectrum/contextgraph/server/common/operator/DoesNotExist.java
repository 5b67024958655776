/*
 * Builds the condition text for "Does Not Exist": argument1's true-form compared with null. Both
 * the constructor and readObject call init.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name = "DoesNotExist")
public class DoesNotExist extends Operator {

    private static final long serialVersionUID = 7062782689809213177L;

    public DoesNotExist() {
        init();
    }

    private void init() {
        // Only the name is set, so every other flag keeps the base class's value.
        this.name = "Does Not Exist";
    }

    @Override
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        super.appendExpression(s, argument1, argument2, isIgnoreCase, isTrigger);
        // argument2 and isIgnoreCase are not used in the text this operator appends.
        argument1.appendArgument(s, true, isTrigger);
        s.append(" == null");
        return s;
    }

    private void readObject(ObjectInputStream in) {
        init();
    }
}
