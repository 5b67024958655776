package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import jakarta.xml.bind.annotation.XmlType;

/**
 * The label of a pattern edge. It holds the same value as the rule model's label, under its own XML
 * type name.
 */
@XmlType(name = "patternLabel")
public class Label extends com.lanrarix.spectrum.contextgraph.server.common.query.model.Label {
}
