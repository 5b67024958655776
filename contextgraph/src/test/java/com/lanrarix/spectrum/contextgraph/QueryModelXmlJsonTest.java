/*
 * Builds one minimal instance of each of the five query models and, for each one, writes it to XML
 * under a QueryModel-typed wrapper and to JSON, reads both back and compares the results through
 * their JSON text. The expected type name is both the xsi:type in the XML and the wrapper key in
 * the JSON.
 */
package com.lanrarix.spectrum.contextgraph;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.CustomQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.NamedQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.QueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Root;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Rule;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.RuleQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.browse.BrowseQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.EntityType;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.Label;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.Pattern;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.PatternQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.QueryEdge;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.pattern.QueryNode;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each query model goes to XML and JSON under its type name and comes back. */
class QueryModelXmlJsonTest {

    @Test
    void everyQueryModelRoundTripsThroughXmlAndJson() throws Exception {
        final RuleQueryModel rule = new RuleQueryModel();
        rule.rule = new Rule();
        rule.rule.root = new Root();
        rule.rule.root.source = "people";
        final NamedQueryModel named = new NamedQueryModel();
        named.name = "adults";
        final CustomQueryModel custom = new CustomQueryModel();
        custom.gremlin = "g.V()";
        final BrowseQueryModel browse = new BrowseQueryModel();
        browse.root = new Root();
        browse.root.searchType = "all";
        // The pattern model gets one node with a pattern EntityType and one edge with a pattern
        // Label, so those subclasses make the round trip too.
        final PatternQueryModel pattern = new PatternQueryModel();
        pattern.pattern = new Pattern();
        final QueryNode node = new QueryNode();
        final EntityType type = new EntityType();
        type.value = "Person";
        // The types list already exists on a new QueryNode, so the test adds to it instead of
        // assigning one.
        node.types.add(type);
        final QueryEdge edge = new QueryEdge();
        final Label label = new Label();
        label.value = "KNOWS";
        edge.labels.add(label);
        pattern.pattern.nodes.put("p", node);
        pattern.pattern.edges.put("k", edge);
        // Each key is the type name the model must carry in both formats.
        final Map<String, QueryModel> models = Map.of("ruleQuery", rule, "namedQuery", named, "customQuery", custom,
                "entityQuery", browse, "patternQuery", pattern);

        // The context lists every concrete model so the unmarshaller can resolve each xsi:type to
        // its class.
        final JAXBContext context = JAXBContext.newInstance(RuleQueryModel.class, NamedQueryModel.class,
                CustomQueryModel.class, BrowseQueryModel.class, PatternQueryModel.class);
        final ObjectMapper mapper = new ObjectMapper();
        for (final Map.Entry<String, QueryModel> entry : models.entrySet()) {
            final StringWriter xml = new StringWriter();
            // Declaring the element as QueryModel under the name q while the value is a subclass
            // makes JAXB write an xsi:type attribute naming that subclass.
            context.createMarshaller().marshal(new JAXBElement<>(new QName("q"), QueryModel.class, entry.getValue()), xml);
            assertTrue(xml.toString().contains("xsi:type=\"" + entry.getKey() + "\""), xml.toString());
            // Reading with the declared type QueryModel lets the xsi:type choose the subclass.
            final QueryModel fromXml = context.createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml.toString())), QueryModel.class).getValue();
            final String json = mapper.writeValueAsString(entry.getValue());
            // The JSON is a wrapper object whose first key is the type name.
            assertTrue(json.startsWith("{\"" + entry.getKey() + "\":"), json);
            final QueryModel fromJson = mapper.readValue(json, QueryModel.class);
            assertEquals(entry.getValue().getClass(), fromXml.getClass());
            // Comparing JSON text stands in for a deep comparison: the XML copy must serialize
            // exactly like the original.
            assertEquals(mapper.writeValueAsString(fromXml), json);
            // The JSON copy must also write back to identical text.
            assertEquals(json, mapper.writeValueAsString(fromJson));
        }
    }
}
