package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.List;

/**
 * The test of a condition, rendered as boolean expression text, and what it supports. Each
 * operator sets its name and flags in its own constructor, and again after deserialization, so
 * XML and JSON carry only the operator's type name.
 */
@XmlType(name = "Operator")
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({
        Added.class, Changed.class, Contains.class, DecreasedBy.class, DoesNotContain.class,
        DoesNotEndWith.class, DoesNotEqual.class, DoesNotExist.class, DoesNotStartWith.class,
        DroppedBelow.class, EndsWith.class, Equals.class, Exceeded.class, Exists.class, GreaterThan.class,
        GreaterThanOrEquals.class, IncreasedBy.class, IsBlank.class, IsNotBlank.class, LessThan.class,
        LessThanOrEquals.class, MatchesRegularExpression.class, FuzzyOperator.class
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        @JsonSubTypes.Type(Added.class), @JsonSubTypes.Type(Changed.class),
        @JsonSubTypes.Type(Contains.class), @JsonSubTypes.Type(DecreasedBy.class),
        @JsonSubTypes.Type(DoesNotContain.class), @JsonSubTypes.Type(DoesNotEndWith.class),
        @JsonSubTypes.Type(DoesNotEqual.class), @JsonSubTypes.Type(DoesNotExist.class),
        @JsonSubTypes.Type(DoesNotStartWith.class), @JsonSubTypes.Type(DroppedBelow.class),
        @JsonSubTypes.Type(EndsWith.class), @JsonSubTypes.Type(Equals.class),
        @JsonSubTypes.Type(Exceeded.class), @JsonSubTypes.Type(Exists.class),
        @JsonSubTypes.Type(GreaterThan.class), @JsonSubTypes.Type(GreaterThanOrEquals.class),
        @JsonSubTypes.Type(IncreasedBy.class), @JsonSubTypes.Type(IsBlank.class),
        @JsonSubTypes.Type(IsNotBlank.class), @JsonSubTypes.Type(LessThan.class),
        @JsonSubTypes.Type(LessThanOrEquals.class), @JsonSubTypes.Type(MatchesRegularExpression.class),
        @JsonSubTypes.Type(RoughlySimilarTo.class), @JsonSubTypes.Type(SimilarTo.class),
        @JsonSubTypes.Type(VerySimilarTo.class)
})
public abstract class Operator implements Serializable {

    private static final long serialVersionUID = 6118233000936591544L;

    private static final List<String> ALL_TYPES = List.of(
            "string", "int", "long", "double", "float", "bigdecimal", "boolean", "date", "datetime", "time");

    /** The name shown to users. */
    protected String name;

    /** The value types the operator applies to; every type unless the operator narrows it. */
    protected List<String> supportedTypes = ALL_TYPES;

    /** True if the operator applies to numbers only. */
    protected boolean numericOnly;

    /** True if the comparison value may be a time span. */
    protected boolean supportsTimeSpan;

    /** True if the operator ignores the comparison value (argument2). */
    protected boolean comparisonValueIgnored = true;

    /** True if the operator may test the properties of an edge's source and target. */
    protected boolean supportsSourceTargetProperties = true;

    /**
     * Appends the operator's test of argument1 against argument2. This appends nothing itself:
     * subclasses call it first and then append their test.
     *
     * @param s            where the text goes
     * @param argument1    the tested value
     * @param argument2    the comparison value
     * @param isIgnoreCase true to compare text without regard to case
     * @param isTrigger    true if the item is the one that triggered the monitor
     * @return s
     */
    public StringBuilder appendExpression(final StringBuilder s, final Argument argument1, final Argument argument2,
            final boolean isIgnoreCase, final boolean isTrigger) {
        return s;
    }

    /**
     * @return the name shown to users
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value types the operator applies to, such as "string" or "datetime"
     */
    public List<String> getSupportedTypes() {
        return supportedTypes;
    }

    /**
     * @return true if the operator applies to numbers only
     */
    public boolean isNumericOnly() {
        return numericOnly;
    }

    /**
     * @return true if the comparison value may be a time span
     */
    public boolean isSupportsTimeSpan() {
        return supportsTimeSpan;
    }

    /**
     * @return true if the operator ignores the comparison value
     */
    public boolean isComparisonValueIgnored() {
        return comparisonValueIgnored;
    }

    /**
     * @return true if the operator may test the properties of an edge's source and target
     */
    public boolean isSupportsSourceTargetProperties() {
        return supportsSourceTargetProperties;
    }
}
