/*
 * Maps one named property to a field name with an exposed flag, all three bound as XML attributes.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlType(name="dynamicGraphProperty")
public class DynamicGraphProperty implements Serializable {
    @XmlAttribute
    public String name;

    @XmlAttribute
    public String fieldName;

    /**
     * Primitive, so a missing attribute reads as false.
     */
    @XmlAttribute
    public boolean exposed;
}
