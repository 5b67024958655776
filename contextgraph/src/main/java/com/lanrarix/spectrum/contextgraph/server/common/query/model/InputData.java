/*
 * Holds the Input entries bound from repeated input XML elements.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.List;

public class InputData implements Serializable {

    @XmlElement(name = "input")
    public List<Input> input;
}
