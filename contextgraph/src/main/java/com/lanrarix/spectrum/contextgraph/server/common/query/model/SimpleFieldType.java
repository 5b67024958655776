/*
 * Named scalar field type, bound from a single name element.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;

public class SimpleFieldType implements Serializable {

    @XmlElement
    public String name;
}
