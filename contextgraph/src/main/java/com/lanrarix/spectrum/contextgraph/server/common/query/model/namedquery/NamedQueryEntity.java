/*
 * Wraps one query model for XML binding by storing it in the single field whose type matches it,
 * leaving the other fields null. The no-argument constructor leaves every field null and lets the
 * binding framework fill them in. The one-argument constructor chooses the field with an
 * instanceof chain.
 */
package com.lanrarix.spectrum.contextgraph.server.common.query.model.namedquery;

import com.lanrarix.spectrum.contextgraph.server.common.query.model.CustomQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.QueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.RuleQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.browse.BrowseQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.PatternQueryModel;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * POJO holding a named query in the field matching its model type
 */
@XmlRootElement(name = "NamedQuery")
@XmlType(name = "NamedQuery")
public class NamedQueryEntity implements Serializable
{
    public RuleQueryModel ruleQuery;
    public CustomQueryModel customQuery;
    /**
     * BrowseQueryModel instances are kept under the name entityQuery, so that is the name they
     * take when serialized.
     */
    public BrowseQueryModel entityQuery;
    public PatternQueryModel patternQuery;

    public NamedQueryEntity()
    {

    }

    /**
     * The checks run in the order rule, custom, browse, pattern. A null argument or any other
     * QueryModel subtype matches none of them and leaves all four fields null.
     */
    public NamedQueryEntity(QueryModel namedQuery)
    {
        if (namedQuery instanceof RuleQueryModel)
        {
            this.ruleQuery = (RuleQueryModel)namedQuery;
        }
        else if(namedQuery instanceof CustomQueryModel)
        {
            this.customQuery = (CustomQueryModel)namedQuery;
        }
        else if(namedQuery instanceof BrowseQueryModel)
        {
            this.entityQuery = (BrowseQueryModel)namedQuery;
        }
        else if(namedQuery instanceof PatternQueryModel)
        {
            this.patternQuery = (PatternQueryModel)namedQuery;
        }
    }
}
