package com.lanrarix.spectrum.contextgraph.server.common.query.model.browse;

import com.lanrarix.spectrum.contextgraph.server.common.query.model.QueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Root;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Browses the entities of the given types that pass the root's filters, without following edges.
 * The XML type name entityQuery matches the Jackson subtype key on QueryModel.
 */
@XmlType(name = "entityQuery")
public class BrowseQueryModel extends QueryModel {

    /** The entity types, filters and results to browse. */
    @XmlElement(name = "root")
    public Root root;
}
