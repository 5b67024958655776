/*
 * Collects the text fragments of the Cypher query language that query builders join into query
 * strings: clauses, pattern brackets and arrows, operators, function names and APOC procedure
 * names. Several fragments carry their own surrounding spaces, such as OP_EQUAL_TO,
 * OP_NOT_EQUAL_TO, OR, AND and CONCAT. The rest carry none, so callers must add spaces themselves.
 */
package com.lanrarix.spectrum.contextgraph.server.common.api;

public class CypherKeyWords {
    // Pattern Keywords
    public static String MATCH = "MATCH";
    public static String OPTIONAL_MATCH = "OPTIONAL MATCH";
    public static String WITH = "WITH";
    /**
     * NODE_START, PARENTHESES_START and FUNC_START all hold the same "(" but are kept apart by
     * use.
     */
    public static String NODE_START = "(";
    public static String NODE_END = ")";
    public static String REL = "-";
    public static String REL_TO_NODE_IN = "<-";
    /**
     * Joined in order, NODE_START a NODE_END REL REL_START r REL_END REL_TO_NODE_OUT NODE_START b
     * NODE_END gives (a)-[r]->(b).
     */
    public static String REL_TO_NODE_OUT = "->";
    public static String REL_START = "[";
    public static String REL_END = "]";
    /**
     * Separates alternative relationship types inside the brackets, as in [:A|B].
     */
    public static String REL_SEPARATOR = "|";

    // Expression Keywords
    public static String RETURN="RETURN";
    public static String WHERE="WHERE";
    public static String VARIABLE_SEPARATOR=":";
    public static String SEPARATOR=",";
    public static String STATEMENT_CLOSER=";";
    /**
     * The spaces around the operator are part of the value, so the property and value can be
     * appended directly.
     */
    public static String OP_EQUAL_TO=" = ";
    public static String OP_IS_NULL="IS NULL";
    public static String OP_IS_NOT_NULL="IS NOT NULL";
    public static String OP_NOT_EQUAL_TO=" <> ";
    public static String OP_PLUS="+";
    public static String SEARCH_START_WITH="STARTS WITH";
    public static String SEARCH_ENDS_WITH="ENDS WITH";
    public static String SEARCH_CONTAINS="CONTAINS";
    public static String UNION="UNION";
    public static String SEARCH_REG_EX="=~";
    public static String RANGE_GTE = ">=";
    public static String RANGE_LTE = "<=";

    public static String RANGE_GT = ">";
    public static String RANGE_LT = "<";
    public static String DOT=".";
    public static String OR=" OR ";
    public static String AND=" AND ";
    /**
     * Prefixes a parameter name, as in $name, so the value is passed apart from the query text.
     */
    public static String PARAMETRIZED_IDENTIFIER="$";
    public static String NAME_AS="AS";
    public static String ORDER_BY = "ORDER BY";
    public static String ORDER_BY_ASCENDING = "ASC";
    public static String ORDER_BY_DESCENDING = "DESC";
    public static String IN = "IN";
    public static String NOT = "NOT";
    public static String PARENTHESES_START = "(";
    public static String PARENTHESES_END = ")";
    public static String LIST_START = "[";
    public static String LIST_END = "]";
    public static String COLLECT = "COLLECT";
    public static String UNWIND = "UNWIND";
    public static String COLLECTION_VAR="rows";
    public static String CONCAT = " + ";
    public static String LIMIT = "LIMIT";
    public static String SKIP = "SKIP";
    // Functions
    public static String FUNC_START = "(";
    public static String FUNC_END = ")";
    /**
     * Holds the postfix IS NOT NULL and IS NULL tests rather than function names, so they follow
     * the property instead of being wrapped in FUNC_START and FUNC_END.
     */
    public static String FUNC_EXISTS = "IS NOT NULL";
    public static String FUNC_NOT_EXISTS = "IS NULL";
    public static String FUNC_NOT = "Not";
    public static String FUNC_REDUCE="reduce";
    public static String FUNC_TO_LOWER="toLower";
    /**
     * In Cypher, labels returns a node's list of labels and type returns a relationship's type
     * name.
     */
    public static String FUNC_VERTEX_TYPE="labels";
    public static String FUNC_EDGE_TYPE="type";
    /**
     * These APOC procedures exist only when the APOC plugin is installed on the database.
     */
    public static String APOC_TO_FLOAT="apoc.number.exact.toFloat";
    public static String APOC_CONTAINS_DUPLICATES="apoc.coll.containsDuplicates";
    public static String FUNC_ID="ID";

}
