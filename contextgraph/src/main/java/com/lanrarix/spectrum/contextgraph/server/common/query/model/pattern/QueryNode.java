/*
 * A node in a query pattern with a list of entity types, a flag for inclusion in results, and a
 * name. Filters and a display label come from QueryElement.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.ArrayList;
import java.util.List;

public class QueryNode extends QueryElement
{
    /**
     * In XML the types sit under patterntypes, one patterntype element each. In JSON each type is
     * wrapped in an object keyed "type". The list starts empty.
     */
    @XmlElementWrapper(name = "patterntypes")
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes(value = {@JsonSubTypes.Type(value = EntityType.class, name = "type")})
    @XmlElements(value = { @XmlElement(name = "patterntype", type = EntityType.class)})
    public List<EntityType> types = new ArrayList<>();

    /**
     * Included in results unless set to false.
     */
    @XmlAttribute(name = "includeInResults")
    public boolean includeInResults = true;

    @XmlElement(name = "name")
    public String name;
}
