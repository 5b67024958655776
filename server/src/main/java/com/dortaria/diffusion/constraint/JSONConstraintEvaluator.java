package com.dortaria.diffusion.constraint;

import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.constraints.PartialJSONImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.io.bytes.IBytes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Comparator;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Evaluates partial JSON constraints against JSON values. Numbers compare by
 * value, so that 1 and 1.0 are equal.
 */
@ThreadSafe
final class JSONConstraintEvaluator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Comparator<JsonNode> NUMERIC_EQUALITY = (a, b) -> {
        if (a.equals(b)) {
            return 0;
        }
        if (a.isNumber() && b.isNumber()) {
            return a.decimalValue().compareTo(b.decimalValue());
        }
        return 1;
    };

    private final JSONDataType jsonDataType;

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     * @param cborIndexCache the index cache of CBOR values, unused: values are decoded whole
     */
    JSONConstraintEvaluator(DataTypes dataTypes, CborIndexCache cborIndexCache) {
        this.jsonDataType = dataTypes.json();
    }

    /**
     * @param json the current value of a topic
     * @param constraint the constraint
     * @return whether the value satisfies the constraint
     */
    boolean isSatisfied(JSONImpl json, PartialJSONImpl constraint) {
        final JsonNode root;
        try {
            root = MAPPER.readTree(json.toJsonString());
        }
        catch (JsonProcessingException ex) {
            return false;
        }
        for (String pointer : constraint.getWithout()) {
            if (!root.at(pointer).isMissingNode()) {
                return false;
            }
        }
        for (Map.Entry<String, IBytes> entry : constraint.getWith().entrySet()) {
            final JsonNode actual = root.at(entry.getKey());
            if (actual.isMissingNode() || !actual.equals(NUMERIC_EQUALITY, toNode(entry.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private JsonNode toNode(IBytes cbor) {
        try {
            return MAPPER.readTree(jsonDataType.readValue(cbor.toByteArrayInternal()).toJsonString());
        }
        catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Invalid JSON value in constraint", ex);
        }
    }
}
