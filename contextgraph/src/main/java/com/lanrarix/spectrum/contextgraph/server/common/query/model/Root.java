/*
 * Starting point of a rule: how the first vertices are found, through a source, a search type and
 * up to two property name and value pairs, each with its own value source, plus output results,
 * filters and allowed entity types.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.List;

@XmlType(name="root")
public class Root implements Serializable {

    @XmlAttribute
    public String source;

    @XmlAttribute
    public String searchType;

    @XmlAttribute
    public String propertyName;

    /**
     * propertyName2, propertyValue2 and valueSource2 form a second triple parallel to the first.
     */
    @XmlAttribute
    public String propertyName2;

    @XmlAttribute
    public String propertyValue;

    @XmlAttribute
    public String propertyValue2;

    @XmlAttribute
    public String valueSource;

    @XmlAttribute
    public String valueSource2;

    @XmlAttribute
    public String searchMetric;

    /**
     * Primitive, so an absent attribute means false.
     */
    @XmlAttribute
    public boolean includePartialTraversal;

    @XmlElement(name="results")
    public Results results;

    @XmlElement(name="filters")
    public Filter filters;

    /**
     * In XML, entries sit inside a types wrapper with one type child each; in JSON, each entry is
     * wrapped in an object keyed type.
     */
    @JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({@JsonSubTypes.Type(value= EntityType.class, name="type")})
    @XmlElementWrapper(name="types")
    @XmlElements({@XmlElement(name="type", type= EntityType.class)})
    public List<EntityType> types;
}
