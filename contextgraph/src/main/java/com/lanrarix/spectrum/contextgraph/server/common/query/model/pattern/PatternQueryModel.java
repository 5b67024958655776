/*
 * Query model for pattern queries, carrying the pattern plus a string map of extra data;
 * NamedQueryEntity holds it in its patternQuery field.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern;

import com.lanrarix.spectrum.contextgraph.server.common.query.model.QueryModel;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;

@XmlType(name = "patternQuery")
public class PatternQueryModel extends QueryModel
{
    /**
     * Starts null, unlike the pattern's own maps.
     */
    @XmlElement(name = "extraData")
    public Map<String,String> extraData;

    @XmlElement(name = "pattern")
    public Pattern pattern;
}
