/*
 * Groups pattern expressions under one combining operator, AND or OR, and binds them for both XML
 * and JSON.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlType(name = "patternFilter")
public class Filter implements Serializable
{
    public static final String OPERATOR_AND = "AND";
    public static final String OPERATOR_OR = "OR";

    /**
     * In JSON each expression is wrapped in an object keyed "patternExpression". In XML the list
     * sits inside a patternExpressions element, one patternExpression element per entry. The list
     * starts empty, not null.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes(value = {@JsonSubTypes.Type(value = Expression.class, name = "patternExpression")})
    @XmlElementWrapper(name = "patternExpressions")
    @XmlElements(value = { @XmlElement(name = "patternExpression", type = Expression.class)})
    public List<Expression> expressions = new ArrayList<Expression>();

    /**
     * Defaults to AND when no patternOperator attribute is supplied.
     */
    @XmlAttribute(name = "patternOperator")
    public String operator = OPERATOR_AND;

    /**
     * Reports only the count, for example "size = 3", or "null" if the list has been set to null.
     */
    @Override
    public String toString()
    {
    	return expressions == null ? "null" :
    		"size = " + expressions.size();
    }
}
