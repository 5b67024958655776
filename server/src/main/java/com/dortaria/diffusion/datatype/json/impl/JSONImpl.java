package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.repackaged.jackson.core.JsonGenerator;
import com.dortaria.repackaged.jackson.core.JsonParser;

import java.io.IOException;
import java.io.StringWriter;

import net.jcip.annotations.Immutable;

/**
 * A JSON value held in its CBOR form.
 */
@Immutable
public final class JSONImpl extends ArrayIBytes implements JSON {

    /**
     * Constructor.
     *
     * @param bytes the CBOR bytes, which must not be changed afterwards
     * @param offset the offset of the first byte
     * @param length the number of bytes
     */
    public JSONImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public String toJsonString() {
        final StringWriter writer = new StringWriter();
        try (JsonParser parser = JacksonContext.createCBORParser(asInputStream());
             JsonGenerator generator = JacksonContext.createJsonGenerator(writer)) {
            if (parser.nextToken() != null) {
                generator.copyCurrentStructure(parser);
            }
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid JSON value: " + e.getMessage(), e);
        }
        return writer.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
