package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.schemaoperation;

/**
 * Schema services of a graph data source. A database back-end implements it and hands it out
 * through GraphDataSourceProcessor.schemaOperator().
 */
public interface GraphDataSourceSchemaOperator {
}
