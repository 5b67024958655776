/*
 * Query model variant carrying a raw Gremlin query string, registered as customQuery.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name="customQuery")
public class CustomQueryModel extends QueryModel {

    public String gremlin;
}
