package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.repackaged.jackson.core.JsonToken;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes and decodes the CBOR forms of the primitive data types' values. Null is CBOR null.
 */
public final class CborCodec {

    private CborCodec() {
    }

    /**
     * @param out the stream
     * @param value a string, or null
     * @throws IOException if the stream fails
     */
    public static void encodeString(OutputStream out, String value) throws IOException {
        try (CBORGenerator generator = JacksonContext.createCBORGenerator(out)) {
            if (value == null) {
                generator.writeNull();
            }
            else {
                generator.writeString(value);
            }
        }
    }

    /**
     * @param out the stream
     * @param value an integer
     * @throws IOException if the stream fails
     */
    public static void encodeInteger(OutputStream out, long value) throws IOException {
        try (CBORGenerator generator = JacksonContext.createCBORGenerator(out)) {
            generator.writeNumber(value);
        }
    }

    /**
     * @param out the stream
     * @param value a number
     * @throws IOException if the stream fails
     */
    public static void encodeDouble(OutputStream out, double value) throws IOException {
        try (CBORGenerator generator = JacksonContext.createCBORGenerator(out)) {
            generator.writeNumber(value);
        }
    }

    /**
     * @param out the stream
     * @throws IOException if the stream fails
     */
    public static void encodeNull(OutputStream out) throws IOException {
        try (CBORGenerator generator = JacksonContext.createCBORGenerator(out)) {
            generator.writeNull();
        }
    }

    /**
     * Reads a single scalar CBOR item that fills the bytes.
     *
     * @param bytes the CBOR bytes
     * @return the value: a String, Long, Double, Boolean or null
     * @throws InvalidDataException if the bytes are not one CBOR scalar
     */
    public static Object decodeScalar(IBytes bytes) throws InvalidDataException {
        try (CBORParser parser = JacksonContext.createCBORParser(bytes.asInputStream())) {
            final JsonToken token = parser.nextToken();
            if (token == null) {
                throw new InvalidDataException("No CBOR value");
            }
            final Object result;
            switch (token) {
            case VALUE_NULL:
                result = null;
                break;
            case VALUE_STRING:
                result = parser.getText();
                break;
            case VALUE_NUMBER_INT:
                result = parser.getLongValue();
                break;
            case VALUE_NUMBER_FLOAT:
                result = parser.getDoubleValue();
                break;
            case VALUE_TRUE:
            case VALUE_FALSE:
                result = parser.getBooleanValue();
                break;
            default:
                throw new InvalidDataException("CBOR value is not a scalar: " + token);
            }
            if (parser.nextToken() != null) {
                throw new InvalidDataException("Extra data after CBOR value");
            }
            return result;
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid CBOR: " + e.getMessage(), e);
        }
    }
}
