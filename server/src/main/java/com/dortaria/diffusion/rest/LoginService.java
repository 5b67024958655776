/*
 * Handles REST login: for a POST, it authenticates the caller through the RestClientManager and
 * answers with a JSON body holding the new session token. Without an authorization header the
 * caller logs in anonymously and any body is ignored. With one, the header must carry Basic
 * credentials, and an optional JSON body may supply session properties. A rejected login comes
 * back as an AUTHENTICATION_FAILED error response inside the future, while malformed input is
 * thrown as RequestValidationException.
 */
package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.rest.gateway.GatewayHTTPRequestValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link RestService} for log in.
 *
 */
@ThreadSafe
public final class LoginService implements RestService {

    private final RestClientManager restClientManager;

    private final ObjectMapper objectMapper;

    private final SessionIdGenerator sessionIdGenerator;

    /**
     * Constructor.
     * @param restClientManager The {@link RestClientManager} instance.
     * @param objectMapper The {@link ObjectMapper}
     * @param sessionIdGenerator {@link SessionIdGenerator} instance for generating session IDs.
     */
    public LoginService(
            RestClientManager restClientManager,
            ObjectMapper objectMapper,
            SessionIdGenerator sessionIdGenerator) {
        this.restClientManager = restClientManager;
        this.objectMapper = objectMapper;
        this.sessionIdGenerator = sessionIdGenerator;
    }

    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException {
        // Validate the http method
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.POST);
        try {
            RestClient restClient = getRestClient(httpRequest);
            // Jackson serialises SessionTokenResponse through its getter, which gives a body with
            // a single token field.
            return CompletableFuture.completedFuture(new RestResponse.ValidRestResponse(objectMapper.writeValueAsString(
                new SessionTokenResponse(restClient.getSessionToken().toString()))));
        } catch (AuthenticationException ex) {
            // A failed login is returned as a normal completed response, not an exception, unlike
            // the validation failures thrown from getRestClient.
            return CompletableFuture.completedFuture(new ErrorRestResponse(RestError.AUTHENTICATION_FAILED));
        } catch (JsonProcessingException ex) {
            // This can only happen if the implementation of Jackson object mapper has a data binding issue
            throw new IllegalStateException(ex);
        }
    }

    private RestClient getRestClient(HTTPRequest httpRequest) throws RequestValidationException {

        String basicAuthHeader = httpRequest.getHeaders().get("authorization");
        String remoteAddress = httpRequest.getRemoteAddress();
        // A fresh session id is taken for every attempt, including attempts that later fail
        // authentication.
        SessionId sessionId = sessionIdGenerator.next();
        if (basicAuthHeader == null) {
            // For anonymous user
            return restClientManager.authenticate(null, null, sessionId, remoteAddress, Collections.emptyMap());
        } else {
            byte[] content = httpRequest.getContent();
            Map<String, String> userSessionProperties = new HashMap<>();
            // A null or empty body means no user session properties. A body that fails to parse is
            // rejected as INVALID_REQUEST_BODY, and a body without sessionProperties is accepted
            // with none.
            if (content != null && content.length != 0) {
                try {
                    LoginRequest loginRequest = objectMapper.readValue(content, LoginRequest.class);
                    Map<String, String> properties = loginRequest.getSessionProperties();
                    if (properties != null) {
                        userSessionProperties.putAll(properties);
                    }
                } catch (IOException ex) {
                    throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
                }
            }

            // Get the username and password from Basic authentication header
            Credentials credentials = decodeBasicAuthHeader(basicAuthHeader);
            return restClientManager.authenticate(
                credentials.userName,
                credentials.password,
                sessionId,
                remoteAddress,
                userSessionProperties);
        }
    }

    private Credentials decodeBasicAuthHeader(String basicAuthHeader) throws RequestValidationException {
        // The scheme prefix is matched case-sensitively, including the single space after it.
        if (!basicAuthHeader.startsWith("Basic ")) {
            throw new RequestValidationException(RestError.INVALID_BASIC_AUTH);
        }
        String[] decodedCredentialsWithPrefix;
        try {
            // split(" ")[1] takes the text after the first space. A header of just "Basic " has
            // nothing there, so the array index fails and is reported as INVALID_BASIC_AUTH, as is
            // text that is not valid Base64.
            decodedCredentialsWithPrefix = new String(
                Base64.getDecoder().decode(basicAuthHeader.split(" ")[1]),
                StandardCharsets.UTF_8)
                .split(":", 2);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            throw new RequestValidationException(RestError.INVALID_BASIC_AUTH);
        }
        // Basic credentials must be of the form user:password
        if (decodedCredentialsWithPrefix.length < 2) {
            throw new RequestValidationException(RestError.INVALID_BASIC_AUTH);
        }
        // Splitting with a limit of 2 keeps any further colons in the password: "alice:pa:ss"
        // gives user "alice" and password "pa:ss", and "alice:" gives an empty password. Text with
        // no colon fails the length check above.
        return new Credentials(decodedCredentialsWithPrefix[0], decodedCredentialsWithPrefix[1]);
    }

    private static final class Credentials {
        private final String userName;
        private final String password;

        Credentials(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }

    /**
     * Target type for the optional login body; only its sessionProperties map is read.
     */
    private static final class LoginRequest {
        private Map<String, String> sessionProperties;

        LoginRequest() {
        }

        /**
         * @return the map of session properties for logins.
         */
        public Map<String, String> getSessionProperties() {
            return sessionProperties;
        }
    }

    /**
     * Serialised as the body of a successful login reply.
     */
    private static final class SessionTokenResponse {
        private final String token;

        SessionTokenResponse(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
