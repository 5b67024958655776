package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import jakarta.xml.bind.annotation.XmlType;

/**
 * The entity type of a pattern node. It holds the same value as the rule model's entity type,
 * under its own XML type name.
 */
@XmlType(name = "patternEntityType")
public class EntityType extends com.lanrarix.spectrum.contextgraph.server.common.query.model.EntityType {
}
