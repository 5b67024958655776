/*
 * Parses the Authorization header once, at construction, into a map from lower-case digest
 * parameter names to values, and keeps the request method beside it; callers then read both
 * through get and getMethod. A missing header, or one of another scheme, gives an empty map, so
 * isPresent returns false.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.http.InternalHTTPRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The parameters of the HTTP digest authorisation header of a request.
 */
@Immutable
public final class HTTPDigestParameters {

    private static final String DIGEST_PREFIX = "Digest ";

    private final String method;
    private final Map<String, String> parameters;

    /**
     * Constructor.
     *
     * @param request the request
     */
    public HTTPDigestParameters(InternalHTTPRequest request) {
        method = String.valueOf(request.getMethod());
        parameters = parse(request.getHeader("Authorization"));
    }

    private static Map<String, String> parse(String header) {
        // The scheme name is matched ignoring case.
        if (header == null || !header.regionMatches(true, 0, DIGEST_PREFIX, 0, DIGEST_PREFIX.length())) {
            return Collections.emptyMap();
        }
        final Map<String, String> result = new HashMap<>();
        final String text = header.substring(DIGEST_PREFIX.length());
        int i = 0;
        while (i < text.length()) {
            final int equals = text.indexOf('=', i);
            if (equals < 0) {
                break;
            }
            // Names are lower-cased, so get needs lower-case names; a repeated name keeps its last
            // value.
            final String name = text.substring(i, equals).trim().toLowerCase();
            int end;
            String value;
            // A quoted value runs to the next quote, with no escapes, and an unclosed quote stops
            // parsing but keeps the pairs already read. For username="a,b", nc=1 the result is
            // username a,b and nc 1, because the comma search starts after the closing quote.
            if (equals + 1 < text.length() && text.charAt(equals + 1) == '"') {
                end = text.indexOf('"', equals + 2);
                if (end < 0) {
                    break;
                }
                value = text.substring(equals + 2, end);
                end = text.indexOf(',', end);
            }
            else {
                end = text.indexOf(',', equals);
                // An unquoted value runs to the next comma, or to the end, and is trimmed.
                value = (end < 0 ? text.substring(equals + 1) : text.substring(equals + 1, end)).trim();
            }
            result.put(name, value);
            // With no comma left, this was the last parameter.
            if (end < 0) {
                break;
            }
            i = end + 1;
        }
        return result;
    }

    /**
     * @return whether the request carries digest credentials
     */
    public boolean isPresent() {
        return parameters.containsKey("username") && parameters.containsKey("response");
    }

    /**
     * @return the request method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param name a parameter name, in lower case
     * @return the value, or {@code null}
     */
    public String get(String name) {
        return parameters.get(name);
    }
}
