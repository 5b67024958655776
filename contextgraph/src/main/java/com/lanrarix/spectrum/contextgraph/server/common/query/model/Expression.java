/*
 * One filter condition made of a property, an operator and a value, joined to its neighbours by an
 * optional logical operator. How the value is read depends on valueSource, which the three valueIs
 * methods split so that exactly one of literal, field or container is true.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonRootName;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@JsonRootName("Expression")
@XmlType(name = "Expression")
public class Expression implements Serializable {

    @XmlAttribute(name = "LogicalOperator")
    public String logicalOperator;

    @XmlAttribute(name = "PropertyName")
    public String propertyName;

    @XmlAttribute(name = "Operator")
    public String operator;

    @XmlAttribute(name = "valueSource")
    public String valueSource;

    @XmlAttribute(name = "Value")
    public String value;

    @XmlAttribute(name = "IgnoreCase")
    public boolean ignoreCase;

    /**
     * A null valueSource counts as literal, so both null and "literal" return true.
     */
    public boolean valueIsLiteral() {
        return valueSource == null || "literal".equals(valueSource);
    }

    public boolean valueIsField() {
        return "field".equals(valueSource);
    }

    /**
     * Any other source, for example "param", falls through to container.
     */
    public boolean valueIsContainer() {
        return !valueIsField() && !valueIsLiteral();
    }

    /**
     * Never returns null; a missing operator becomes the empty string.
     */
    public String getLogicalOperator() {
        return logicalOperator == null ? "" : logicalOperator;
    }

    /**
     * Returns the flag as the text "true" or "false".
     */
    public String getIgnoreCase() {
        return String.valueOf(ignoreCase);
   }
}
