/*
 * Builds a node condition and an edge condition, stores them under one monitor name, passes that
 * map through Java object streams, and checks that each copy keeps its class, position, connector,
 * flags, operator and rendered expression.
 */
package com.lanrarix.spectrum.contextgraph;

import com.lanrarix.spectrum.contextgraph.server.common.argument.ItemPropertyArgument;
import com.lanrarix.spectrum.contextgraph.server.common.argument.LiteralArgument;
import com.lanrarix.spectrum.contextgraph.server.common.monitors.EdgeCondition;
import com.lanrarix.spectrum.contextgraph.server.common.monitors.EventMonitorCondition;
import com.lanrarix.spectrum.contextgraph.server.common.monitors.NodeCondition;
import com.lanrarix.spectrum.contextgraph.server.common.monitors.PersistentMonitorCondition;
import com.lanrarix.spectrum.contextgraph.server.common.operator.Exists;
import com.lanrarix.spectrum.contextgraph.server.common.operator.SimilarTo;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Monitor conditions survive Java serialisation, alone and held by monitor name. */
class ConditionSerializationTest {

    @Test
    void conditionsSurviveJavaSerialisation() throws Exception {
        // Fills every condition field, so that a field lost in the round trip changes a value
        // checked below.
        final NodeCondition node = new NodeCondition();
        node.connector = "AND";
        node.argument1 = new ItemPropertyArgument("name");
        node.conditionOperator = new SimilarTo();
        node.argument2 = new LiteralArgument("Ann");
        node.ignoreCase = true;
        final EdgeCondition edge = new EdgeCondition();
        edge.connector = "OR";
        edge.argument1 = new ItemPropertyArgument("since");
        // Exists ignores the comparison value, so argument2 is left null here.
        edge.conditionOperator = new Exists();
        final PersistentMonitorCondition persistent = new PersistentMonitorCondition();
        persistent.addEventMonitorConditions("watch", List.of(node, edge));

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writes a HashMap copy of the map, so the stream holds a HashMap whatever map type
            // the getter returns.
            out.writeObject(new HashMap<>(persistent.getEventMonitorConditionsMap()));
        }
        @SuppressWarnings("unchecked")
        final Map<String, List<EventMonitorCondition>> back = (Map<String, List<EventMonitorCondition>>)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The list order survives: the node condition is still first and the edge condition
        // second, each as its own subclass.
        final NodeCondition nodeBack = assertInstanceOf(NodeCondition.class, back.get("watch").get(0));
        final EdgeCondition edgeBack = assertInstanceOf(EdgeCondition.class, back.get("watch").get(1));
        assertEquals("AND", nodeBack.connector);
        assertTrue(nodeBack.ignoreCase);
        assertEquals("Similar To", nodeBack.conditionOperator.getName());
        // Compares the original's rendering with the copy's rather than with a fixed string, so
        // both arguments and ignoreCase must come back intact.
        assertEquals(node.appendExpression(new StringBuilder(), true).toString(),
                nodeBack.appendExpression(new StringBuilder(), true).toString());
        assertEquals("OR", edgeBack.connector);
        assertTrue(edgeBack.conditionOperator.isComparisonValueIgnored());
        // With isTrigger false the property is read from item, and Exists renders a plain null
        // check with no argument2.
        assertEquals("item.get(\"since\") != null", edgeBack.appendExpression(new StringBuilder(), false).toString());
    }
}
