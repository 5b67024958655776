package com.lanrarix.spectrum.contextgraph.server.common.argument;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * One side of a condition: an item property or a literal, rendered into expression text.
 */
@XmlType(name = "Argument")
@XmlSeeAlso({ItemPropertyArgument.class, LiteralArgument.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ItemPropertyArgument.class, name = "itemProperty"),
        @JsonSubTypes.Type(value = LiteralArgument.class, name = "literal")
})
public abstract class Argument implements Serializable {

    private static final long serialVersionUID = -2403611733146934215L;

    /**
     * The property name or the literal text.
     */
    public String value;

    /**
     * Creates an argument without a value.
     */
    protected Argument() {
    }

    /**
     * Creates an argument.
     *
     * @param value the property name or the literal text
     */
    protected Argument(final String value) {
        this.value = value;
    }

    /**
     * Appends this argument as expression text.
     *
     * @param s         where the text goes
     * @param isCurrent true for the item's current value, false for its value before the change
     * @param isTrigger true if the item is the one that triggered the monitor
     * @return s
     */
    public abstract StringBuilder appendArgument(StringBuilder s, boolean isCurrent, boolean isTrigger);

    /**
     * Appends text as a quoted string literal, or null for null.
     *
     * @param s    where the text goes
     * @param text the text
     * @return s
     */
    protected static StringBuilder appendQuoted(final StringBuilder s, final String text) {
        if (text == null) {
            return s.append("null");
        }
        s.append('"');
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                s.append('\\');
            }
            s.append(c);
        }
        return s.append('"');
    }
}
