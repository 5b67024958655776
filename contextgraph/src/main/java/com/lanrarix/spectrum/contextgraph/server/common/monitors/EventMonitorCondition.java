package com.lanrarix.spectrum.contextgraph.server.common.monitors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;
import com.lanrarix.spectrum.contextgraph.server.common.argument.ItemPropertyArgument;
import com.lanrarix.spectrum.contextgraph.server.common.operator.Operator;

import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

/**
 * A condition for condition-based Node and Edge event monitors
 */

@XmlType(name = "EventMonitorCondition")
@XmlSeeAlso({NodeCondition.class, EdgeCondition.class})
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        // These names are the JSON wrapper keys, so renaming one breaks reading stored conditions.
        @JsonSubTypes.Type(value = NodeCondition.class, name = "nodeCondition"),
        @JsonSubTypes.Type(value = EdgeCondition.class, name = "edgeCondition")
})
public abstract class EventMonitorCondition extends Condition implements Serializable {

    // Changing this value makes previously serialized streams of this class fail to deserialize.
    private static final long serialVersionUID = 388107057292431306L;

    /**
     * Append a precondition to to prefix expression that allows the expression to
     * evaluate properly, circumventing cases where the expression might throw
     * NullPointerExceptions
     * 
     * @param s
     *            - StringBuilder to where the expression should be appended
     * @param usedItemProperties
     *            - Set of item properties that are already appended to the
     *            StringBuilder
     * @param isTrigger
     *            - true if the Node is the trigger
     * @return true if item property was added to string builder
     */
    public boolean appendPrecondition(final StringBuilder s, final Set<String> usedItemProperties, final boolean isTrigger) {
        // Each new property adds one clause stating that the false-flag and true-flag renderings
        // of the argument differ. Clauses are joined with " || ". For example, properties a then b
        // give "a(false) != a(true) || b(false) != b(true)".
        boolean propertyAdded = false;
        // Set.add returns false for a property already listed, so a property shared by several
        // conditions adds only one clause.
        if (argument1 != null && argument1 instanceof ItemPropertyArgument && usedItemProperties.add(argument1.value)) {
            // The separator is skipped only for the first entry in the set, so the set must start
            // empty for each new expression.
            if (usedItemProperties.size() > 1) s.append(" || ");
            argument1.appendArgument(s, false, isTrigger);
            s.append(" != ");
            argument1.appendArgument(s, true, isTrigger);
            propertyAdded = true;
        }
        // The same property as argument1 is added once, because the set already holds it.
        if (argument2 != null && argument2 instanceof ItemPropertyArgument && usedItemProperties.add(argument2.value)) {
            if (usedItemProperties.size() > 1) s.append(" || ");
            argument2.appendArgument(s, false, isTrigger);
            s.append(" != ");
            argument2.appendArgument(s, true, isTrigger);
            propertyAdded = true;
        }
        return propertyAdded;
    }

    // writeObject writes this first and readObject requires an exact match, so any change makes
    // older streams unreadable.
    private static final double OBJECT_VERSION = 1.0D;

    /**
     * Custom deserialization; the stream starts with a version marker.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final double version = in.readDouble();
        // Any other version aborts with IllegalArgumentException, not an IOException.
        if (version != OBJECT_VERSION)
            throw new IllegalArgumentException("Unsupported EventMonitorCondition version (expected " + OBJECT_VERSION + "): " + version);
        // Fields must be read in exactly the order and types writeObject writes them.
        connector = in.readUTF();
        argument1 = (Argument) in.readObject();
        conditionOperator = (Operator) in.readObject();
        argument2 = (Argument) in.readObject();
        ignoreCase = in.readBoolean();
    }

    /**
     * Custom serialization; writes a version marker before the fields.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        // The order and types written here define the stream format that readObject reads back.
        out.writeDouble(OBJECT_VERSION);
        // connector must not be null here, because writeUTF rejects null and strings over 65535
        // encoded bytes.
        out.writeUTF(connector);
        out.writeObject(argument1);
        out.writeObject(conditionOperator);
        out.writeObject(argument2);
        out.writeBoolean(ignoreCase);
    }
}
