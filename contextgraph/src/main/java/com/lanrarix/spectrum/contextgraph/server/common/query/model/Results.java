/*
 * Controls how the output of a root or step is named and placed: a path, a name, whether that name
 * serves as the type, and whether the result is a list.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlType(name="results")
public class Results implements Serializable {

    @XmlAttribute
    public String path;

    @XmlAttribute
    public String name;

    @XmlAttribute
    public boolean nameAsType;

    @XmlAttribute
    public boolean isList;

    /**
     * Not bound from XML, so after XML unmarshalling it is false until code sets it.
     */
    @XmlTransient
    public boolean include;
}
