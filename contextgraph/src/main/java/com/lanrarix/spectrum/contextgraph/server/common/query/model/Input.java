package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * One input value of a query: the name of an input field and its value, kept as text.
 */
public class Input implements Serializable {

    /** The input field name. */
    @XmlAttribute
    public String name;

    /** The value, as text. */
    @XmlAttribute
    public String value;
}
