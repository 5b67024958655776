package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.importer;

/**
 * Import services of a graph data source. A database back-end implements it and hands it out
 * through GraphDataSourceProcessor.importer().
 */
public interface GraphDataSourceImporter {
}
