/*
 * One hop of a rule after its root. It holds from and to endpoints, a direction, a dedup flag and
 * an iteration count, along with its own results, filters, labels and entity types.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.io.Serializable;
import java.util.List;

public class Step implements Serializable{

    @XmlAttribute
    public String from;

    @XmlAttribute
    public String to;

    @XmlAttribute
    public String direction;

    @XmlAttribute
    public boolean dedup;

    /**
     * Kept as text; toString compares it with "1" to decide whether to add a repeat suffix.
     */
    @XmlAttribute
    public String iterations;

    @XmlElement(name="results")
    public Results results;

    @XmlElement(name="filters")
    public Filter filters;

    /**
     * In XML, entries sit inside a labels wrapper with one label child each; in JSON, each entry
     * is wrapped in an object keyed label.
     */
    @JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({@JsonSubTypes.Type(value=Label.class, name="label")})
    @XmlElementWrapper(name="labels")
    @XmlElements({@XmlElement(name="label", type= Label.class)})
    public List<Label> labels;

    @JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({@JsonSubTypes.Type(value= EntityType.class, name="type")})
    @XmlElementWrapper(name="types")
    @XmlElements({@XmlElement(name="type", type= EntityType.class)})
    public List<EntityType> types;

    /**
     * Example: from a, direction out, to b and iterations 3 give "from a direction out to b x3";
     * iterations "1" adds no suffix.
     */
    @Override
    public String toString() {
        return "from " + from + " direction " + direction + " to " + to + ("1".equals(iterations) ? "" : " x" + iterations);
    }
}
