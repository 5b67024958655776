/*
 * Root XML element fields, holding a list of Field entries bound from repeated field elements.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "fields")
public class Fields implements Serializable {
    @XmlElement
    public List<Field> field;
}
