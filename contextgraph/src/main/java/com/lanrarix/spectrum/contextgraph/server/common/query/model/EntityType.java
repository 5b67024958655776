/*
 * Single entity type entry, bound from a value XML attribute.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

public class EntityType implements Serializable {

    @XmlAttribute
    public String value;
}
