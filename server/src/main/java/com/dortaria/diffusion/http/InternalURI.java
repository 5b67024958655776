package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The target of an HTTP request: the part before any query, and the query parameters, decoded.
 */
@Immutable
public final class InternalURI {

    private final String theTarget;
    private final String theSchemeAuthorityPath;
    private final Map<String, String> theParameters;

    private InternalURI(String target, String schemeAuthorityPath, Map<String, String> parameters) {
        theTarget = target;
        theSchemeAuthorityPath = schemeAuthorityPath;
        theParameters = Collections.unmodifiableMap(parameters);
    }

    /**
     * Parses a request target.
     *
     * @param line the text holding the target
     * @param start the start of the target
     * @param end the end of the target
     * @return the target
     * @throws ParseHTTPException if the target is not valid
     */
    public static InternalURI parseURI(String line, int start, int end) throws ParseHTTPException {
        final int query = line.indexOf('?', start);
        final int pathEnd = query < 0 || query > end ? end : query;
        final String path = URIDecoder.percentDecode(line, start, pathEnd);
        final Map<String, String> parameters = new LinkedHashMap<>();
        if (pathEnd < end) {
            int i = pathEnd + 1;
            while (i < end) {
                int next = line.indexOf('&', i);
                if (next < 0 || next > end) {
                    next = end;
                }
                final int equals = line.indexOf('=', i);
                if (equals >= 0 && equals < next) {
                    parameters.putIfAbsent(
                        URIDecoder.percentDecode(line, i, equals), URIDecoder.percentDecode(line, equals + 1, next));
                }
                else if (next > i) {
                    parameters.putIfAbsent(URIDecoder.percentDecode(line, i, next), "");
                }
                i = next + 1;
            }
        }
        return new InternalURI(line.substring(start, end), path, parameters);
    }

    /**
     * @return the target without the query, decoded
     */
    public String getSchemeAuthorityPath() {
        return theSchemeAuthorityPath;
    }

    /**
     * @param name a query parameter name
     * @return its value, decoded, or null
     */
    public String getParameter(String name) {
        return theParameters.get(name);
    }

    @Override
    public String toString() {
        return theTarget;
    }
}
