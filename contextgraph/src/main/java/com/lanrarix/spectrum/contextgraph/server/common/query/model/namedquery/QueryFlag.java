/*
 * Pairs a query name with an integer flag for XML binding; QueryPermissions gathers these pairs in
 * its queryFlags collection.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.namedquery;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * POJO to hold the queryName and flag values
 */
@XmlRootElement
@XmlType(name = "QueryFlag")
public class QueryFlag implements Serializable
{
    public String queryName;
    public Integer flag;

    public QueryFlag()
    {

    }

    /**
     * Stores both arguments as given, null included.
     */
    public QueryFlag(String queryName, Integer flag)
    {
        this.queryName = queryName;
        this.flag = flag;
    }
}
