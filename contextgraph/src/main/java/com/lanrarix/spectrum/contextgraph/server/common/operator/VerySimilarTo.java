/*
 * Sets up the verySimilar level of fuzzy matching: init fills in the display name, flags and
 * shared type list, and getSimilarity gives the level string.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Fuzzy match at the "verySimilar" similarity level.
 */
@XmlRootElement
@XmlType(name = "VerySimilarTo")
public class VerySimilarTo extends FuzzyOperator {

    private static final long serialVersionUID = 5066187322945083217L;

    @Override
    void init() {
        this.name = "Very Similar To";
        this.comparisonValueIgnored = false;
        this.supportedTypes = SUPPORTED_TYPES;
    }

    @Override
    String getSimilarity() {
        // Rendered as the last argument of util.QueryOperations.fuzzy, as ExpressionRenderingTest
        // expects.
        return "verySimilar";
    }
}
