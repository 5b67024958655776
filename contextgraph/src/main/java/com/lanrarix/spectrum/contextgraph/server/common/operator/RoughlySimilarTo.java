/*
 * Sets up the roughlySimilar level of fuzzy matching: init fills in the name, flags and shared
 * type list, and getSimilarity gives the level string.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Fuzzy match at the "roughlySimilar" similarity level.
 */
@XmlRootElement
@XmlType(name = "RoughlySimilarTo")
public class RoughlySimilarTo extends FuzzyOperator {

    private static final long serialVersionUID = 7781923440567322341L;

    @Override
    void init() {
        this.name = "Roughly Similar To";
        // Overrides the base default of true, since a fuzzy match tests argument1 against
        // argument2.
        this.comparisonValueIgnored = false;
        this.supportedTypes = SUPPORTED_TYPES;
    }

    @Override
    String getSimilarity() {
        return "roughlySimilar";
    }
}
