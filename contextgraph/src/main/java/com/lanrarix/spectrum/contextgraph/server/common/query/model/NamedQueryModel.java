/*
 * Query model variant that points to a query by its name attribute, registered as namedQuery.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name="namedQuery")
public class NamedQueryModel extends QueryModel {

    @XmlAttribute
    public String name;
}
