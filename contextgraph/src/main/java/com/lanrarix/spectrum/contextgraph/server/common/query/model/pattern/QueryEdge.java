/*
 * An edge in a query pattern joining two nodes named by strings, with labels, a direction string
 * and a count range from minCount to maxCount. The isOptional, isNot and isCount checks classify
 * the edge from that range alone, and isFixedDirection builds on the first two. switchDirection
 * reverses the edge in place and records that it did so.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.ArrayList;
import java.util.List;

public class QueryEdge extends QueryElement
{
    @XmlElementWrapper(name = "patternLabels")
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes(value = {@JsonSubTypes.Type(value = Label.class, name = "patternLabel")})
    @XmlElements(value = { @XmlElement(name = "patternLabel", type = Label.class)})
    public List<Label> labels = new ArrayList<>();

    @XmlElement(name = "fromNode")
    public String fromNode;

    @XmlElement(name = "toNode")
    public String toNode;

    /**
     * Included in results unless set to false.
     */
    @XmlAttribute(name = "includeInResults")
    public boolean includeInResults = true;

    @XmlAttribute(name = "direction")
    public String direction = DIRECTION_OUT;

    @XmlAttribute(name = "minCount")
    public Integer minCount = 1;

    /**
     * The default -1 is the value isOptional requires, together with a minCount of 0.
     */
    @XmlAttribute(name = "maxCount")
    public Integer maxCount = -1;

    public static final String DIRECTION_OUT = "outgoing";
    public static final String DIRECTION_IN = "incoming";
    public static final String DIRECTION_BOTH = "both";
    public static final String DIRECTION_ANY = "any";

    @JsonIgnore
    public boolean isFixedDirection()
    {
        // Optional and negated edges count as fixed-direction; every other count range does not.
        return isOptional() || isNot();
    }

    @JsonIgnore
    public boolean isOptional()
    {
        // Only the exact pair 0 and -1 qualifies, so minCount 0 with maxCount 3 is not optional.
        // The Integers are unboxed here, so a null count throws NullPointerException.
        return minCount == 0 && maxCount == -1;
    }

    @JsonIgnore
    public boolean isNot()
    {
        // A maxCount of 0 marks the edge as negated, whatever minCount is.
        return maxCount == 0;
    }

    @JsonIgnore
    public boolean isCount()
    {
        // Traced: the defaults 1 and -1 give false; 2 and -1 give true; 1 and 1 give true; 0 and 3
        // give false; 2 and 0 give false.
        return (minCount >= 2 && maxCount != 0) || (maxCount >= 1 && minCount != 0);
    }

    /**
     * Set only by switchDirection and never cleared, so a second switch restores the direction and
     * the nodes while this stays true.
     */
    private boolean edgeRevertedForTraversal = false;

    public boolean isEdgeRevertedForTraversal()
    {
        return edgeRevertedForTraversal;
    }

    /**
     * Marks the edge as reverted for traversal.
     * Leaves the direction unchanged if it was both.
     * Changes the direction to outgoing if it was incoming, otherwise to incoming.
     * Switches from and to nodes.
     */
    public void switchDirection()
    {
        edgeRevertedForTraversal = true;
        // A null direction throws NullPointerException here. The default branch turns "outgoing",
        // "any" and any other string into "incoming".
        switch(direction)
        {
            case DIRECTION_BOTH:
                break;
            case DIRECTION_IN:
                direction = DIRECTION_OUT;
                break;
            default:
                direction = DIRECTION_IN;
        }
        // Swaps the endpoints so that the reversed edge starts at the old target node.
        String temp = fromNode;
        fromNode = toNode;
        toNode = temp;
    }

}
