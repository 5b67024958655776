/*
 * Describes one dynamic graph field for both XML and JSON binding: each scalar setting is an XML
 * attribute and uses the same name in JSON, while the nested properties bind as repeated
 * dynamicGraphProperty elements.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.List;

public class DynamicGraphField implements Serializable {

    @JsonProperty("name")
    @XmlAttribute
    public String name;

    @JsonProperty("type")
    @XmlAttribute
    public String type;

    @JsonProperty("resultName")
    @XmlAttribute
    public String resultName;

    @JsonProperty("resultPath")
    @XmlAttribute
    public String resultPath;

    /**
     * A boxed Boolean, so an absent attribute leaves null rather than false.
     */
    @JsonProperty("resultIsList")
    @XmlAttribute
    public Boolean resultIsList;

    @JsonProperty("resultNameAsType")
    @XmlAttribute
    public Boolean resultNameAsType;

    @JsonProperty("resultModelType")
    @XmlAttribute
    public String resultModelType;

    /**
     * No JsonProperty here, so Jackson uses the public field name.
     */
    @XmlElement(name="dynamicGraphProperty")
    public List<DynamicGraphProperty> dynamicGraphProperty;
}
