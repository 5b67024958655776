/*
 * Wrapper for a list of DynamicGraphField entries, each bound from a repeated dynamicGraphField
 * XML element.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.List;

public class DynamicGraphFields implements Serializable {

    @XmlElement(name="dynamicGraphField")
    public List<DynamicGraphField> dynamicGraphField;
}
