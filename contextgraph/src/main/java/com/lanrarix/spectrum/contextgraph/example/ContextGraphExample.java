/*
 * Builds a small query, a monitor condition and some graph data by hand, then prints what the
 * library makes of each. main runs three independent parts in order. First the query model is
 * written to XML with JAXB and to JSON with Jackson, and read back from each. Next the node
 * condition renders its precondition and expression into one builder. Last, vertices and edges go
 * into grouping containers, with a LinkedHashSet beside the edges, and the helper vertex builds
 * each vertex value with its id field set.
 */
package com.lanrarix.spectrum.contextgraph.example;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrarix.spectrum.contextgraph.server.api.graph.GraphDataSourceVertex;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing.GraphDataSourceEdges;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.contentprocessing.GraphDataSourceVertices;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceDegreeValue;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceEdgeValue;
import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.read.query.results.GraphDataSourceVertexValue;
import com.lanrarix.spectrum.contextgraph.server.common.api.ContextGraphFieldsConstants;
import com.lanrarix.spectrum.contextgraph.server.common.argument.ItemPropertyArgument;
import com.lanrarix.spectrum.contextgraph.server.common.argument.LiteralArgument;
import com.lanrarix.spectrum.contextgraph.server.common.monitors.NodeCondition;
import com.lanrarix.spectrum.contextgraph.server.common.operator.GreaterThan;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.EntityType;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Expression;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Filter;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.QueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Root;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Rule;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.RuleQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.Step;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Shows three jobs of the library on data it makes: a query written to XML and JSON and read back,
 * a monitor condition rendered as expression text, and vertices, edges and result values grouped.
 */
public final class ContextGraphExample {

    /**
     * The class holds no state, and main is its only entry point.
     */
    private ContextGraphExample() {
    }

    /**
     * Runs the example and prints what each job gives.
     *
     * @param args unused
     * @throws Exception if a step fails
     */
    public static void main(final String[] args) throws Exception {
        // People over 30 and the companies they work at.
        final Expression olderThan30 = new Expression();
        olderThan30.propertyName = "age";
        olderThan30.operator = "GreaterThan";
        olderThan30.value = "30";
        final EntityType person = new EntityType();
        person.value = "Person";
        final Root root = new Root();
        root.types = List.of(person);
        root.filters = new Filter();
        root.filters.expressions = List.of(olderThan30);
        // The step follows outgoing edges from Person to Company once; every field of the model is
        // text, so even the iteration count is the string 1.
        final Step step = new Step();
        step.from = "Person";
        step.direction = "out";
        step.to = "Company";
        step.iterations = "1";
        final RuleQueryModel query = new RuleQueryModel();
        query.rule = new Rule();
        query.rule.root = root;
        query.rule.step = List.of(step);

        // One context serves both the marshaller and the unmarshaller, so the XML read back goes
        // through the same bindings it was written with.
        final JAXBContext context = JAXBContext.newInstance(RuleQueryModel.class);
        final Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        final StringWriter xml = new StringWriter();
        // Wrapping the query in a JAXBElement named query, with declared type QueryModel, lets
        // JAXB write it without a root-element annotation; the unmarshal below asks for that same
        // declared type and casts the value back.
        marshaller.marshal(new JAXBElement<>(new QName("query"), QueryModel.class, query), xml);
        final RuleQueryModel fromXml = (RuleQueryModel) context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml.toString())), QueryModel.class).getValue();
        // NON_NULL leaves null fields out of the JSON, so fields the example never set do not
        // appear.
        final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        final String json = mapper.writeValueAsString(query);
        // The cast only holds if the JSON read through the base type QueryModel comes back as the
        // RuleQueryModel subtype.
        final RuleQueryModel fromJson = (RuleQueryModel) mapper.readValue(json, QueryModel.class);
        System.out.println("Query as XML:\n" + xml);
        System.out.println("Query as JSON:\n" + json);
        System.out.println("Read back: XML step " + fromXml.rule.step.get(0) + ", JSON step " + fromJson.rule.step.get(0)
                + ", filter " + fromJson.rule.root.filters.expressions.get(0).propertyName + " "
                + fromJson.rule.root.filters.expressions.get(0).operator + " " + fromJson.rule.root.filters.expressions.get(0).value);

        // A node monitor that fires when a person's age goes above 30.
        final NodeCondition condition = new NodeCondition();
        condition.connector = "AND";
        // Rendered as the current value of the triggering item, the property age becomes
        // trigger.get("age"); the literal becomes "30" in quotes whatever the item.
        condition.argument1 = new ItemPropertyArgument("age");
        condition.conditionOperator = new GreaterThan();
        condition.argument2 = new LiteralArgument("30");
        // The builder opens with a parenthesis that appendPrecondition fills; the ") && " appended
        // below closes it, so the result reads (precondition) && expression.
        final StringBuilder expression = new StringBuilder("(");
        condition.appendPrecondition(expression, new HashSet<>(), true);
        condition.appendExpression(expression.append(") && "), true);
        System.out.println("\nCondition expression:\n" + expression);

        // Two people who work at one company, grouped and turned into result values.
        final GraphDataSourceVertexValue ann = vertex("Person", 1, "Ann");
        final GraphDataSourceVertexValue bob = vertex("Person", 2, "Bob");
        final GraphDataSourceVertexValue acme = vertex("Company", 7, "Acme");
        // Ann's degree value is 0 in and 1 out, so her total degree is 1.
        ann.setGraphDataSourceDegreeValue(new GraphDataSourceDegreeValue(0, 1));
        final GraphDataSourceVertices vertices = new GraphDataSourceVertices();
        for (final GraphDataSourceVertex v : List.of(ann, bob, acme)) {
            vertices.addGraphDatasourceVertex(v);
        }
        final GraphDataSourceEdges edges = new GraphDataSourceEdges();
        final Set<GraphDataSourceEdgeValue> distinct = new LinkedHashSet<>();
        // The third edge repeats the first, so edges receives all three while the set beside it
        // shows how a repeat is treated; the set keeps insertion order.
        for (final GraphDataSourceEdgeValue e : List.of(new GraphDataSourceEdgeValue("works", "WORKS_AT", ann, acme),
                new GraphDataSourceEdgeValue("works", "WORKS_AT", bob, acme),
                new GraphDataSourceEdgeValue("works", "WORKS_AT", ann, acme))) {
            edges.addGraphDatasourceEdge(e);
            distinct.add(e);
        }
        System.out.println("\nVertices by type: " + vertices.getGraphDatasourceVertices());
        System.out.println("Edges by type: " + edges.getGraphDatasourceEdgesMap());
        System.out.println("Distinct edges: " + distinct);
        // Copying the values into a TreeMap prints their keys sorted.
        System.out.println("Values of " + ann.getId() + ": " + new TreeMap<>(ann.getValues()));
    }

    private static GraphDataSourceVertexValue vertex(final String type, final int id, final String name)
            throws Exception {
        // The id goes under STP_ID, which the GraphDataSourceVertex constructor requires to be
        // non-null or it throws GraphDataSourceAccessException. Map.of also rejects null keys and
        // values, so a null name fails here before that check.
        return new GraphDataSourceVertexValue("people", type, Map.of(ContextGraphFieldsConstants.STP_ID, id, "name", name));
    }
}
