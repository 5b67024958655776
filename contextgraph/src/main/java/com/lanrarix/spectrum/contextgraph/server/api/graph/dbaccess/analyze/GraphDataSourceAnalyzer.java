package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.analyze;

/**
 * Content analysis functions of a graph data source, such as counts and selectivity. A database
 * back-end implements it and hands it out through GraphDataSourceProcessor.analyzer().
 */
public interface GraphDataSourceAnalyzer {
}
