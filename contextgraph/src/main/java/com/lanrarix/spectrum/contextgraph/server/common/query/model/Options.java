/*
 * The Option pairs of a rule, each bound from a repeated option element.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.List;

public class Options implements Serializable {
    @XmlElement(name = "option")
    public List<Option> option;
}
