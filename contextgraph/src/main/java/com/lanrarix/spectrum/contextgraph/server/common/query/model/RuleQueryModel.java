/*
 * Query model variant whose query is a Rule, registered as ruleQuery.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name="ruleQuery")
public class RuleQueryModel extends QueryModel {

    @XmlElement(name="rule")
    public Rule rule;
}
