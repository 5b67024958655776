/*
 * Holds the shared names used across the context graph server. These include reserved property
 * keys, separators for field names and ids, index and lock names, degree and aggregate result
 * keys, processing-metadata names, and keys used in requests and responses. Some values are used
 * directly as map keys in results; for example, the degree keys are written by
 * GraphDataSourceVertexValue.getValues. Changing a value therefore changes the key under which
 * that data is read and written.
 */
package com.lanrarix.spectrum.contextgraph.server.common.api;

public class ContextGraphFieldsConstants {
    // Fields
    public static final String MODULE_NAME = "Context Graph";
    /**
     * The reserved keys share the _stp_ prefix, while the degree, aggregate and BigDecimal keys
     * further down use _stp__ with a double underscore.
     */
    public static final String STP_ID = "_stp_id";
    public static final String STP_LABEL = "_stp_label";
    public static final String STP_TYPE = "_stp_type";
    public static final String LOGICAL_ROOT_NAME_SOURCE = "_stp_root_source";
    public static final String LOGICAL_ROOT_NAME = "_stp_root";
    public static final String LOGICAL_STEP_NAME = "_stp_step";


    public static final String FIELD_NAME_SEPARATOR = ".";
    /**
     * The dot separator and the source and target identifiers are kept as separate strings, so
     * callers join them when building a field name.
     */
    public static final String EDGE_SOURCE_FIELD_IDENTIFIER ="source";
    public static final String EDGE_TARGET_FIELD_IDENTIFIER="target";
    // Index names
    public static final String STP_INDEX_PREFIX = "_stp_index_";
    // Index create lock
    public static final String INDEX_CREATION_LOCK = "ContextGraphIndexCreation";

    // Query nodes and edges
    public static final char STP_ID_SEPARATOR=':';
    /**
     * These keys name the id, type and label of an edge's two endpoints, with separate names for
     * the source and the target side.
     */
    public static final String STP_KEY="_stp_key";
    public static final String STP_SOURCE_ID="_stp_source_id";
    public static final String STP_SOURCE_TYPE="_stp_source_type";
    public static final String STP_SOURCE_LABEL="_stp_source_label";
    public static final String STP_TARGET_ID="_stp_target_id";
    public static final String STP_TARGET_TYPE="_stp_target_type";
    public static final String STP_TARGET_LABEL="_stp_target_label";

    // Degree values
    public static final String STP_OUTDEGREE="_stp__outdegree";
    /**
     * Written by GraphDataSourceVertexValue.getValues only when a degree value has been set, and
     * each replaces any vertex property of the same name.
     */
    public static final String STP_INDEGREE="_stp__indegree";
    public static final String STP_DEGREE="_stp__degree";

    // Post query aggregate values
    public static final String STP_COUNT = "_stp__count";
    /**
     * Names under which counts, averages and single values computed after a query are returned.
     */
    public static final String STP_AVERAGE = "_stp__average";
    public static final String STP_VALUE = "_stp__value";

    public static final String STP_SEQID = "_stp_neoId";

    public static final String STP_EDGE_STEP_NAME="_stp_edge_step";
    public static final String STP_NODE_STEP_NAME="_stp_node_step";

    public static final String STP_PROCESSING_METADATA_NODE_TYPE="_stp_metadata";
    public static final String STP_USER_NAME="_stp_user_name";
    public static final String STP_PROCESSING_EVENT_TYPE="_stp_event_type";
    public static final String STP_PROCESSING_NODE_METADATA_PROPERTY="_stp_node_metadata_property";
    public static final String STP_PROCESSING_EDGE_METADATA_PROPERTY="_stp_edge_metadata_property";
    /**
     * Declared as char rather than String, unlike most constants here, so they suit
     * single-character splitting or appending.
     */
    public static final char STP_PROCESSING_METADATA_SEPARATOR ='-';
    public static final char STP_PROCESSING_METADATA_ROW_SEPARATOR =',';

    public static final String PROPERTY_FIELD_VALUE = "field";
    public static final String PROPERTY_LITERAL_VALUE = "literal";

    public static final String RESULT_LIMIT = "resultLimit";

    public static final String STARTS_WITH = "StartsWith";

    /**
     * Request and response keys; unlike the reserved keys, these carry no _stp_ prefix.
     */
    public static final String SELECT_NODES = "selectNodes";
    public static final String ALL_NODES = "allNodes";
    public static final String NODES = "nodes";
    public static final String EDGES = "edges";
    public static final String RESULT = "result";
    public static final String SUCCESS = "success";
    public static final String ERROR = "Error";

    // BigDecimal field name prefix
    public static final String STP_BIGDECIMAL_PREFIX = "_stp__bigdecimal_";

}
