/*
 * Common base for pattern nodes and edges, giving both an optional filter and a display label;
 * both start null.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;

public abstract class QueryElement implements Serializable
{
    @XmlElement(name = "patternFilters")
    public Filter filters;

    @XmlAttribute(name = "displayLabel")
    public String displayLabel;
}
