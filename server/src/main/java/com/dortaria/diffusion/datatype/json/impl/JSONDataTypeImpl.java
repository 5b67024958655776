/*
 * Converts between JSON values and their byte form, which is CBOR. toBytes needs no encoding for a
 * JSON value, because a JSON value already is its bytes; a null value becomes a one-byte CBOR
 * null. readValue walks the bytes with a CBOR parser from JacksonContext to check that they hold
 * exactly one item, then returns them as a JSON value. fromJsonString parses the text and copies
 * its structure into a CBOR generator that writes to an in-memory stream, then wraps the bytes it
 * produced.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.repackaged.jackson.core.JsonGenerator;
import com.dortaria.repackaged.jackson.core.JsonParser;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The JSON data type. A value is serialised as one CBOR item; null as CBOR null.
 */
@Immutable
public final class JSONDataTypeImpl extends AbstractDataType<JSON> implements JSONDataType {

    /**
     * The one-byte encoding that toBytes returns for a null value.
     */
    private static final byte[] CBOR_NULL = {(byte) 0xF6};

    /**
     * Constructor.
     */
    public JSONDataTypeImpl() {
        super("json");
    }

    @Override
    public Bytes toBytes(JSON value) {
        // JSON extends Bytes, so a non-null value is returned as it is, with no copying or
        // re-encoding.
        return value == null ? IBytes.toIBytes(CBOR_NULL) : value;
    }

    @Override
    public JSON readValue(Bytes bytes) throws InvalidDataException {
        final IBytes b = IBytes.toIBytes(bytes);
        try (JsonParser parser = JacksonContext.createCBORParser(b.asInputStream())) {
            // Empty input gives no first token and is rejected.
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No JSON value");
            }
            // For an array or object start, this moves the parser to the matching end, so the next
            // call looks past the whole first item; for a scalar it does nothing.
            parser.skipChildren();
            // Input that holds two items one after the other, such as two encoded integers, is
            // rejected here.
            if (parser.nextToken() != null) {
                throw new InvalidDataException("Extra data after JSON value");
            }
        }
        catch (IOException e) {
            // Jackson's parse errors become InvalidDataException, and the cause is kept.
            throw new InvalidDataException("Invalid JSON value: " + e.getMessage(), e);
        }
        // A value that is already JSON is returned itself; any other Bytes is wrapped in a new
        // JSONImpl over the checked bytes.
        return bytes instanceof JSON ? (JSON) bytes : new JSONImpl(b.toByteArrayInternal(), 0, b.length());
    }

    @Override
    public JSON fromJsonString(String json) throws InvalidDataException {
        // Sets only the starting capacity: text length plus 16, so a 10-character text starts at
        // 26 bytes.
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl(json.length() + 16);
        try (JsonParser parser = JacksonContext.createJsonParser(json);
             JsonGenerator generator = JacksonContext.createCBORGenerator(out)) {
            // Empty or whitespace-only text has no token and is rejected.
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No JSON value");
            }
            // This writes the current token and, for an array or object, everything up to its
            // matching end, which leaves the parser on that end.
            generator.copyCurrentStructure(parser);
            // Text such as "1 2" fails here because a second value follows the first.
            if (parser.nextToken() != null) {
                throw new InvalidDataException("Extra text after JSON value");
            }
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid JSON: " + e.getMessage(), e);
        }
        // The bytes are read only after the try block has closed the generator, which flushes any
        // output it has buffered.
        final byte[] bytes = out.toByteArray();
        return new JSONImpl(bytes, 0, bytes.length);
    }
}
