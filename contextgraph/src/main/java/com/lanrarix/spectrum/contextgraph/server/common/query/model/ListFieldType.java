/*
 * Element type of a list field: a name plus a schema type with nested fields and/or a simple named
 * type.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;

public class ListFieldType implements Serializable {

    @XmlElement
    public String name;

    @XmlElement
    public SchemaFieldType schemaFieldType;

    @XmlElement
    public SimpleFieldType simpleFieldType;
}
