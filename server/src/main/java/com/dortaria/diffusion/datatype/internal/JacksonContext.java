package com.dortaria.diffusion.datatype.internal;

import com.dortaria.repackaged.jackson.core.JsonFactory;
import com.dortaria.repackaged.jackson.core.JsonGenerator;
import com.dortaria.repackaged.jackson.core.JsonParser;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORFactory;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The shared Jackson factories for CBOR and JSON text. Factories are thread-safe and costly to
 * create, so one of each is kept.
 */
public final class JacksonContext {

    private static final CBORFactory CBOR_FACTORY = new CBORFactory();
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    static {
        // Callers own their streams; closing a parser or generator must leave them open.
        CBOR_FACTORY.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        CBOR_FACTORY.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    }

    private JacksonContext() {
    }

    /**
     * @param in CBOR input
     * @return a parser of the input
     * @throws IOException if the parser can't be created
     */
    public static CBORParser createCBORParser(InputStream in) throws IOException {
        return CBOR_FACTORY.createParser(in);
    }

    /**
     * @param out the stream to write CBOR to
     * @return a generator
     * @throws IOException if the generator can't be created
     */
    public static CBORGenerator createCBORGenerator(OutputStream out) throws IOException {
        return CBOR_FACTORY.createGenerator(out);
    }

    /**
     * @param json JSON text
     * @return a parser of the text
     * @throws IOException if the parser can't be created
     */
    public static JsonParser createJsonParser(String json) throws IOException {
        return JSON_FACTORY.createParser(json);
    }

    /**
     * @param writer the writer to write JSON text to
     * @return a generator
     * @throws IOException if the generator can't be created
     */
    public static JsonGenerator createJsonGenerator(Writer writer) throws IOException {
        return JSON_FACTORY.createGenerator(writer);
    }
}
