package com.lanrarix.spectrum.contextgraph.server.common.argument;

import jakarta.xml.bind.annotation.XmlType;

/**
 * A property of the item a condition tests, read from the triggering item or another item, as it
 * is now or as it was before the change: {@code trigger.get("age")}, {@code previousItem.get("age")}.
 */
@XmlType(name = "ItemPropertyArgument")
public class ItemPropertyArgument extends Argument {

    private static final long serialVersionUID = 5540617413385081566L;

    /**
     * Creates an argument without a property name.
     */
    public ItemPropertyArgument() {
    }

    /**
     * Creates an argument.
     *
     * @param propertyName the property name
     */
    public ItemPropertyArgument(final String propertyName) {
        super(propertyName);
    }

    @Override
    public StringBuilder appendArgument(final StringBuilder s, final boolean isCurrent, final boolean isTrigger) {
        if (isCurrent) {
            s.append(isTrigger ? "trigger" : "item");
        } else {
            s.append(isTrigger ? "previousTrigger" : "previousItem");
        }
        s.append(".get(");
        return appendQuoted(s, value).append(')');
    }
}
