package com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read;

/**
 * Names one vertex to look up: its type and its one or two primary key values.
 */
public final class GraphDataSourceVertexQueryConfiguration {

    private final String vertexType;
    private final String vertexKey1;
    private final String vertexKey2;

    /**
     * Creates a vertex query configuration.
     *
     * @param vertexType the vertex type
     * @param vertexKey1 the first primary key value
     * @param vertexKey2 the second primary key value, or null if the type has one key
     */
    public GraphDataSourceVertexQueryConfiguration(final String vertexType, final String vertexKey1,
                                                   final String vertexKey2) {
        this.vertexType = vertexType;
        this.vertexKey1 = vertexKey1;
        this.vertexKey2 = vertexKey2;
    }

    /**
     * @return the vertex type
     */
    public String getVertexType() {
        return vertexType;
    }

    /**
     * @return the first primary key value
     */
    public String getVertexKey1() {
        return vertexKey1;
    }

    /**
     * @return the second primary key value, or null
     */
    public String getVertexKey2() {
        return vertexKey2;
    }
}
