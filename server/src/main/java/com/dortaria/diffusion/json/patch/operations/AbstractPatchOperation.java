package com.dortaria.diffusion.json.patch.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.json.JSONPatchException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Base class of the JSON patch operations.
 */
public abstract class AbstractPatchOperation implements PatchOperation {

    private static final JSONDataTypeImpl JSON_DATA_TYPE = new JSONDataTypeImpl();

    /**
     * Checks the operation's JSON pointers.
     *
     * @throws JSONPatchException if a pointer is not valid
     */
    public abstract void validate() throws JSONPatchException;

    /**
     * @param value a JSON value
     * @return its CBOR encoding
     */
    private static byte[] toCbor(JsonNode value) {
        return JSON_DATA_TYPE.fromJsonString(value.toString()).toByteArray();
    }

    /**
     * Reads an operation's JSON value as its CBOR encoding.
     */
    public static final class ValueDeserialiser extends JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return toCbor(parser.readValueAsTree());
        }
    }
}
