/*
 * Single label value, bound from a value XML attribute and named label in both XML and JSON.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonRootName;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@JsonRootName("label")
@XmlType(name="label")
public class Label implements Serializable {

    @XmlAttribute
    public String value;

    /**
     * Returns the raw value, so it is null when no value was bound.
     */
    public String toString() {
        return value;
    }
}
