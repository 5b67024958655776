/*
 * A name and value pair, both bound from XML attributes and kept as strings.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

public class Option implements Serializable {

    @XmlAttribute
    public String name;

    @XmlAttribute
    public String value;
}
