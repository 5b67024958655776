/*
 * Named composite type whose nested Fields let field schemas recurse.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;

public class SchemaFieldType implements Serializable {

    @XmlElement
    public String name;

    @XmlElement
    public Fields fields;
}
