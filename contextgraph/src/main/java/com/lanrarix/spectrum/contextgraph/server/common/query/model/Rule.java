/*
 * A rule traversal: one root where it starts, the step elements that follow in document order, and
 * its options.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.List;

public class Rule implements Serializable {

    @XmlElement(name="root")
    public Root root;

    @XmlElement(name="step")
    public List<Step> step;

    @XmlElement(name="options")
    public Options options;
}
