/*
 * Sets up the similar level of fuzzy matching: init fills in the display name, flags and shared
 * type list, and getSimilarity gives the level string.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Fuzzy match at the "similar" similarity level.
 */
@XmlRootElement
@XmlType(name = "SimilarTo")
public class SimilarTo extends FuzzyOperator {

    private static final long serialVersionUID = -3342068725904011876L;

    @Override
    void init() {
        this.name = "Similar To";
        // False because the match compares argument1 with argument2, while the base class defaults
        // to true.
        this.comparisonValueIgnored = false;
        this.supportedTypes = SUPPORTED_TYPES;
    }

    @Override
    String getSimilarity() {
        return "similar";
    }
}
