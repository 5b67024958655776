/*
 * Answers CORS preflight requests (HTTP OPTIONS) for the client service and returns null for any
 * other method, so later handlers can take the request. create compiles the configured origin
 * regex once; when it is unset or fails to compile, it returns a fallback handler that closes
 * every OPTIONS connection instead. A built instance checks, in order, the requested method, the
 * Origin header against the pattern and the requested-headers field. It then writes one response
 * allowing POST and OPTIONS for that origin. Its only state is the pattern and a description used
 * in log lines.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Handle CORS headers.
 *
 */
@Immutable
final class CORSHandler implements HTTPHandler {

    /**
     * Request header names are kept in lower case, the same form used for the "origin" lookup,
     * since they are passed straight to getHeader.
     */
    private static final String CORS_REQUEST_METHOD =
        "access-control-request-method";

    private static final String CORS_REQUEST_HEADERS =
        "access-control-request-headers";

    private static final String CORS_RESPONSE_METHODS =
        "Access-Control-Allow-Methods";

    private static final String CORS_RESPONSE_HEADERS =
        "Access-Control-Allow-Headers";


    /**
     * Header names always allowed in the response; mergeHeaders places these thirteen first, then
     * any extra names the client asked for.
     */
    private static final List<String> CORS_RESPONSE_HEADERS_VALUES =
        Arrays.asList(
            "m",
            "ty",
            "t",
            "ca",
            "u",
            "c",
            "d",
            "username",
            "password",
            "tt",
            "s",
            "a",
            "v"
        );

    private static final String CORS_RESPONSE_AGE =
        "Access-Control-Max-Age";

    private static final Logger LOG = I18nLogger.getLogger(CORSHandler.class);


    /**
     * Factory method.
     *
     * @param configuration of the connector
     *
     * @return the {@link HTTPHandler}.
     */
    static HTTPHandler create(ClientServiceConfig configuration) {
        // A null origin goes straight to the fallback handler without logging the regex warning.
        String corsOriginString = configuration.getCORSOrigin();
        if (corsOriginString != null) {
            try {
                // Compiling here means a bad expression is caught once at setup;
                // PatternSyntaxException drops to the warning and then to the fallback handler.
                final Pattern pattern = Pattern.compile(corsOriginString);
                return new CORSHandler(configuration.toString(), pattern);
            } catch(PatternSyntaxException ex){
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "WEBSERVER_INVALID_REGEX_EXPRESSION_FOR_CORS_ORIGIN",
                        configuration,
                        corsOriginString,
                        ex.getLocalizedMessage());
                }
            }
        }

        // Fallback when no usable origin pattern exists: non-OPTIONS requests get null so the
        // chain continues, while each OPTIONS preflight is logged and its connection closed
        // without a response.
        return (connectionHandler, request) -> {
            if (request.getMethod() != HTTPMethod.OPTIONS) {
                return null;
            }

            LOG.warn("WEBSERVER_CORS_ORIGIN_NOT_DEFINED_OR_INVALID", configuration);
            return ReadControlSource.READ_CONTROL.close();
        };
    }

    /**
     * Create an instance, with the (matching) patter to use.
     *
     * @param description for error messages
     * @param origin the parsed CORS origin
     */
    private CORSHandler(String description, Pattern origin) {
        this.description = description;
        this.origin = origin;
    }

    @Override
    public ReadControlSource.ReadControl processRequest(HTTPConnectionHandler connectionHandler,
                                                        InternalHTTPRequest request) throws IOException {
        if (request.getMethod() != HTTPMethod.OPTIONS) {
            return null;
        }
        return processRequestInternal(request);
    }

    /**
     * Validate and process a CORS request.
     *
     * @param request to process
     * @return either read-control indicating completion or close
     * @throws IOException if there is a communication problem
     */
    private ReadControlSource.ReadControl processRequestInternal(InternalHTTPRequest request) throws IOException {
        LOG.trace("{} : CORS Request", description);

        // The method the client intends to use for the actual request
        final String accessMethod = request.getHeader(CORS_REQUEST_METHOD);

        // Without the method header the request cannot be a valid preflight, so the connection is
        // closed and no response is written.
        if (accessMethod == null) {
            LOG.warn(
                "WEBSERVER_CONNECTION_MISSING_HEADER_FIELD",
                description,
                CORS_REQUEST_METHOD);
            return ReadControlSource.READ_CONTROL.close();
        }

        // Only POST requests are allowed
        if ("POST".equals(accessMethod)) {

            // check origin header - returning it puts it in "whitelist"
            final String corsOriginString = request.getHeader("origin");
            // A missing Origin is logged as "(unset)" against the pattern and treated like a
            // mismatch.
            if (corsOriginString == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "WEBSERVER_CONNECTION_REJECTED_NON_MATCHING_CORS_ORIGIN",
                        description,
                        "(unset)",
                        origin.pattern());
                }
                return ReadControlSource.READ_CONTROL.close();
            }

            final Matcher matcher = origin.matcher(corsOriginString);
            // matches() needs the whole origin to match, not a substring: with pattern "a.*",
            // origin "abc" passes but "xabc" is rejected and the connection closed.
            if (!matcher.matches()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "WEBSERVER_CONNECTION_REJECTED_NON_MATCHING_CORS_ORIGIN",
                        description,
                        corsOriginString,
                        origin.pattern());
                }
                return ReadControlSource.READ_CONTROL.close();
            }

            // The requested-headers field must be present, even though its names are only merged
            // into the fixed list below.
            final String accessHeaders = request.getHeader(CORS_REQUEST_HEADERS);
            if (accessHeaders == null) {
                LOG.warn(
                    "WEBSERVER_CONNECTION_MISSING_HEADER_FIELD",
                    description,
                    CORS_REQUEST_HEADERS);
                return ReadControlSource.READ_CONTROL.close();
            }

            final HTTPResponse httpResponse = new HTTPResponse();
            httpResponse.setMimeType("text/plain");
            httpResponse.setHeader(CORS_RESPONSE_METHODS, "POST, OPTIONS");

            // Names are split on commas only, so any surrounding spaces stay part of each name
            // when compared in mergeHeaders.
            final String[] requestHeaders = accessHeaders.split(",");
            final List<String> listOfHeaders = mergeHeaders(requestHeaders);
            httpResponse.setHeader(CORS_RESPONSE_HEADERS, String.join(", ", listOfHeaders));
            httpResponse.setHeader(CORS_RESPONSE_AGE, "1728000"); // 20 days
            // The request's own origin is echoed back, so only an origin that passed the pattern
            // is ever named in this header.
            httpResponse.setHeader("Access-Control-Allow-Origin", corsOriginString);
            httpResponse.setConnectionKeepAlive();

            // render response for write interest
            request.writeResponse(httpResponse.generateResponseBuffer());

            // The response always asks for keep-alive, but the connection stays open only when the
            // request itself was keep-alive; otherwise it is closed after the write.
            return request.isKeepAlive()
                ? ReadControlSource.READ_CONTROL.complete()
                : ReadControlSource.READ_CONTROL.close();
        } // Can't handle this yet
        else {
            // Any other requested method, such as "PUT", gets the request's not-implemented
            // response and the connection is closed.
            request.writeResponse(request.getNotImplementedResponse());
            return ReadControlSource.READ_CONTROL.close();
        }
    }

    /**
     * Create a list of headers, given headers on the request.
     *
     * @param requestHeaders from the request
     * @return headers to return
     */
    private static List<String> mergeHeaders(String[] requestHeaders) {
        // Capacity covers the worst case, where every requested name is new.
        List<String> listOfHeaders = new ArrayList<>(CORS_RESPONSE_HEADERS_VALUES.size() + requestHeaders.length);
        listOfHeaders.addAll(CORS_RESPONSE_HEADERS_VALUES);
        for (String requestedHeader : requestHeaders) {
            // Exact, case-sensitive comparison: requested "c,X-Extra,X-Extra" yields the thirteen
            // fixed names plus one "X-Extra", because names already added are also checked.
            if (!listOfHeaders.contains(requestedHeader)) {
                listOfHeaders.add(requestedHeader);
            }
        }
        return listOfHeaders;
    }

    /**
     * Compiled from the configured origin; description is the configuration's text, prefixed to
     * log lines.
     */
    private final Pattern origin;
    private final String description;
}
