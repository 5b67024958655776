package com.lanrarix.spectrum.contextgraph.server.common.monitors;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;
import com.lanrarix.spectrum.contextgraph.server.common.operator.Operator;

import jakarta.xml.bind.annotation.XmlType;

/**
 * A test of an item: an operator applied to two arguments, joined to the conditions before it by
 * a connector. It is not Serializable itself: EventMonitorCondition writes and reads its fields.
 */
@XmlType(name = "Condition")
public abstract class Condition {

    /**
     * How this condition joins the one before it, such as "AND" or "OR".
     */
    public String connector;

    /**
     * The tested value.
     */
    public Argument argument1;

    /**
     * The test.
     */
    public Operator conditionOperator;

    /**
     * The comparison value, unused by operators that ignore it.
     */
    public Argument argument2;

    /**
     * True to compare text without regard to case.
     */
    public boolean ignoreCase;

    /**
     * Appends this condition as boolean expression text.
     *
     * @param s         where the text goes
     * @param isTrigger true if the item is the one that triggered the monitor
     * @return s
     */
    public StringBuilder appendExpression(final StringBuilder s, final boolean isTrigger) {
        return conditionOperator.appendExpression(s, argument1, argument2, ignoreCase, isTrigger);
    }
}
