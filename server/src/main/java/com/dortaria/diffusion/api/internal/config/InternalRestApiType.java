package com.dortaria.diffusion.api.internal.config;

/**
 * The REST APIs that a web server can serve, with the handler of each and the request paths it
 * serves.
 */
public enum InternalRestApiType {
    /**
     * Control of gateway clients.
     */
    GATEWAY_CONTROL("^/rest/gateway/control/.*", "com.dortaria.diffusion.rest.gateway.GatewayRestServiceMapper"),

    /**
     * Log in and out, to obtain the session token that the other REST APIs require.
     */
    LOGIN("^/rest/log(in|out)$", "com.dortaria.diffusion.rest.LoginRestServiceMapper");

    private final String urlPattern;

    private final String handlerClassName;

    InternalRestApiType(String urlPattern, String handlerClassName) {
        this.urlPattern = urlPattern;
        this.handlerClassName = handlerClassName;
    }

    /**
     * Returns the regular expression that the paths of the API's requests match.
     *
     * @return the URL pattern
     */
    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * Returns the name of the class that handles the API's requests.
     *
     * @return the handler class name
     */
    public String getHandlerClassName() {
        return handlerClassName;
    }
}
