/*
 * Names a graph pattern whose nodes and edges are held in string-keyed maps; each edge names its
 * endpoints as strings in fromNode and toNode. Both maps start empty.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Pattern implements Serializable
{
    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "nodes")
    public Map<String,QueryNode> nodes = new HashMap<>();

    @XmlElement(name = "edges")
    public Map<String,QueryEdge> edges = new HashMap<>();
}
