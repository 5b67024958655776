package com.lanrarix.spectrum.contextgraph.server.common.argument;

import jakarta.xml.bind.annotation.XmlType;

/**
 * A literal text value, rendered as a quoted string literal whatever the item.
 */
@XmlType(name = "LiteralArgument")
public class LiteralArgument extends Argument {

    private static final long serialVersionUID = -7307683766574416102L;

    /**
     * Creates an argument without a value.
     */
    public LiteralArgument() {
    }

    /**
     * Creates an argument.
     *
     * @param value the literal text
     */
    public LiteralArgument(final String value) {
        super(value);
    }

    @Override
    public StringBuilder appendArgument(final StringBuilder s, final boolean isCurrent, final boolean isTrigger) {
        return appendQuoted(s, value);
    }

    /**
     * Appends the literal upper-cased, for comparisons that ignore case.
     *
     * @param s where the text goes
     * @return s
     */
    public StringBuilder appendArgumentUpperCase(final StringBuilder s) {
        return appendQuoted(s, value == null ? null : value.toUpperCase());
    }
}
