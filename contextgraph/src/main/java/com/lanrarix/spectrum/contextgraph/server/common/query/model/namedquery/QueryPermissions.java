/*
 * Holds one overall flag plus a collection of per-query flags, bound to XML.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.namedquery;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.Collection;

/**
 * POJO to hold permissions for query
 */
@XmlRootElement
@XmlType(name = "QueryPermissions")
public class QueryPermissions implements Serializable
{
    /**
     * Starts at 0 rather than null, so a new instance carries a flag value even before one is set.
     */
    public Integer flag = 0;

    /**
     * Marshals as a wrapper element holding one QueryFlag element per entry; the collection itself
     * starts null.
     */
    @XmlElementWrapper
    @XmlElement(name = "QueryFlag")
    public Collection<QueryFlag> queryFlags;
}
