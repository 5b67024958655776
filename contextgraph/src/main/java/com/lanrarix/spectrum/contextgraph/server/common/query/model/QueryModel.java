/*
 * Abstract base for every query variant, holding input and output field schemas, dynamic graph
 * fields and input data. In JSON, Jackson picks the concrete subclass from the single key that
 * wraps the object.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.browse.BrowseQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.PatternQueryModel;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

/**
 * A new subclass must be listed here, or JSON naming it fails to deserialise; note that
 * entityQuery maps to BrowseQueryModel.
 */
@JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({@JsonSubTypes.Type(value=RuleQueryModel.class, name="ruleQuery"),
@JsonSubTypes.Type(value=NamedQueryModel.class, name="namedQuery"),
@JsonSubTypes.Type(value=CustomQueryModel.class, name="customQuery"),
@JsonSubTypes.Type(value= BrowseQueryModel.class, name="entityQuery"),
@JsonSubTypes.Type(value= PatternQueryModel.class, name="patternQuery")})

public abstract class QueryModel implements Serializable {

    @XmlElement(name="inputFields")
    public Fields inputFields;

    @XmlElement(name="outputFields")
    public Fields outputFields;

    @XmlElement(name="dynamicGraphFields")
    public DynamicGraphFields dynamicGraphFields;

    @XmlElement(name="inputData")
    public InputData inputData;

    // Skipped by XML binding, while Jackson still sees this public field.
    @XmlTransient
    public Object queryOverrides;
}
