/*
 * Groups the Expression conditions attached to a root or a step.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.io.Serializable;
import java.util.List;

public class Filter implements Serializable {

    /**
     * In XML the list sits inside an Expressions wrapper with one Expression child each; in JSON
     * each entry is wrapped in an object keyed Expression.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({@JsonSubTypes.Type(value=Expression.class, name="Expression")})
    @XmlElementWrapper(name = "Expressions")
    @XmlElements({@XmlElement(name="Expression", type=Expression.class)})
    public List<Expression> expressions;

    /**
     * Reports only the count, for example "size = 2", or "null" when no list was bound.
     */
    @Override
    public String toString() {
        return expressions == null ? "null" : "size = " + expressions.size();
    }
}
