package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.analyze.GraphDataSourceAnalyzer;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing.GraphDataSourceContentProcessor;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.importer.GraphDataSourceImporter;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.queryexecutor.GraphDataSourceQueryExecutor;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.GraphDataSourceReader;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.schemaoperation.GraphDataSourceSchemaOperator;

/**
 * Main entry point for all the graph data source components and functionality
 */
public interface GraphDataSourceProcessor {
    /**
     * Provides access to the data source content processing (inserts / batch insert /
     * data model management services).
     * 
     * @return  The data source content processor
     */
    GraphDataSourceContentProcessor contentProcessor();

    /**
     * Provides access to the data source content analysis functions
     * like count and selectivity
     * 
     * @return the data source analyzer
     */
    GraphDataSourceAnalyzer analyzer();
    
    /**
     * Provides access to the data source reader (queries, query subscriptions).
     * 
     * @return  The data source reader
     */
    GraphDataSourceReader reader();

    /**
     * Provides access to the data source importer (import API).
     * 
     * @return  The data source importer
     */
    GraphDataSourceImporter importer();

    /**
     * Provides access to the data source schema services.
     * 
     * @return  The data source schema operator
     */
    GraphDataSourceSchemaOperator schemaOperator();

    /**
     * Provides access to the data source query executor services.
     * 
     * @return  The data source query executor
     */
    GraphDataSourceQueryExecutor queryExecutor();

}
