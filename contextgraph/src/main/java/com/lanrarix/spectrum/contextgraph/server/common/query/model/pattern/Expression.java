/*
 * Describes one property test inside a pattern filter: a property name, an operator, a value,
 * whether case is ignored, and where the value comes from. The valueIs methods read valueSource to
 * sort every expression into exactly one of three kinds: literal, field or container.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import com.fasterxml.jackson.annotation.JsonRootName;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@JsonRootName("patternExpression")
@XmlType(name = "patternExpression")
public class Expression implements Serializable
{
    @XmlAttribute(name = "PropertyName")
    public String propertyName;

    @XmlAttribute(name = "Operator")
    public String operator;

    @XmlAttribute(name = "valueSource")
    public String valueSource;

    @XmlElement(name = "Value")
    public Object value;

    @XmlAttribute(name = "IgnoreCase")
    public boolean ignoreCase;

    public boolean valueIsLiteral()
    {
        // A missing valueSource counts as literal, so an expression without that attribute is
        // treated as holding a literal value.
        return valueSource == null || "literal".equals(valueSource);
    }

    public boolean valueIsField()
    {
        return "field".equals(valueSource);
    }

    public boolean valueIsContainer()
    {
        // True for any valueSource other than null, "literal" or "field", so an unrecognised
        // string also lands here.
        return !valueIsField() && !valueIsLiteral();
    }

    public String getIgnoreCase()
    {
        // Gives the flag as the text "true" or "false".
        return String.valueOf(ignoreCase);
    }

}
