package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * This is a field model whose field uses field_type to define
 * the type of the field that can be a simple type, a field type
 * nested with list of field or just a list of field
 */
@XmlRootElement(name = "field")
public class Field implements Serializable {

    @XmlElement
    public String name;

    @XmlElement
    public String type;

    /**
     * This is kept as text, not a boolean, so readers decide how to interpret it.
     */
    @XmlElement
    public String  required;

    @XmlElement
    public SimpleFieldType simpleFieldType;

    /**
     * A schema type holds its own Fields, so a Field can nest to any depth.
     */
    @XmlElement
    public SchemaFieldType schemaFieldType;

    @XmlElement
    public ListFieldType listFieldType;
}
