package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * The head of an HTTP request: the request line and the header fields. Field names are held in
 * lower case.
 */
@Immutable
public final class HTTPHeaders {

    private static final int MAXIMUM_HEAD_SIZE = 65536;

    private final String theFirstLine;
    private final Map<String, String> theFields;
    private final int theSize;

    private HTTPHeaders(String firstLine, Map<String, String> fields, int size) {
        theFirstLine = firstLine;
        theFields = Collections.unmodifiableMap(fields);
        theSize = size;
    }

    /**
     * Parses the head of a request, which ends with an empty line.
     *
     * @param buffer the input; on success the position moves past the head
     * @return the head, or null if it is not complete, in which case the position moves to the
     *         limit so that the whole input is kept for the next attempt
     * @throws ParseHTTPException if the head is not valid or too long
     */
    public static HTTPHeaders parseBuffer(ByteBuffer buffer) throws ParseHTTPException {
        final int start = buffer.position();
        int end = -1;
        for (int i = start; i + 3 < buffer.limit(); ++i) {
            if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n'
                && buffer.get(i + 2) == '\r' && buffer.get(i + 3) == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0) {
            if (buffer.remaining() > MAXIMUM_HEAD_SIZE) {
                throw new ParseHTTPException("HTTP request head too long");
            }
            buffer.position(buffer.limit());
            return null;
        }
        final byte[] bytes = new byte[end - start];
        buffer.get(bytes);
        buffer.position(end + 4);
        final String[] lines = new String(bytes, StandardCharsets.ISO_8859_1).split("\r\n");
        final Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; ++i) {
            final int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                throw new ParseHTTPException("Invalid header " + lines[i]);
            }
            final String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            final String value = lines[i].substring(colon + 1).trim();
            fields.merge(name, value, (a, b) -> a + ", " + b);
        }
        return new HTTPHeaders(lines[0], fields, end + 4 - start);
    }

    /**
     * @return the request line
     */
    public String getFirstLine() {
        return theFirstLine;
    }

    /**
     * @param name a field name, in lower case
     * @return the value of the field, or null
     */
    public String find(String name) {
        return theFields.get(name);
    }

    /**
     * @param name a field name, in lower case
     * @param test a test of the value
     * @return true if the field is present and its value passes the test
     */
    public boolean hasHeaderMatching(String name, Predicate<String> test) {
        final String value = theFields.get(name);
        return value != null && test.test(value);
    }

    /**
     * @return the fields, by lower case name
     */
    public Map<String, String> getFields() {
        return theFields;
    }

    /**
     * @return the size of the head in bytes, with the empty line
     */
    public int size() {
        return theSize;
    }

    @Override
    public String toString() {
        return theFirstLine + " " + theFields;
    }
}
