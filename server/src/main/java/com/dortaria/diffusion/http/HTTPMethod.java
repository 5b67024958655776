package com.dortaria.diffusion.http;

/**
 * HTTP request methods.
 */
public enum HTTPMethod {
    /** GET. */
    GET(true),
    /** POST. */
    POST(true),
    /** OPTIONS. */
    OPTIONS(true),
    /** HEAD. */
    HEAD(false),
    /** PUT. */
    PUT(false),
    /** DELETE. */
    DELETE(false),
    /** TRACE. */
    TRACE(false),
    /** CONNECT. */
    CONNECT(false),
    /** PATCH. */
    PATCH(false),
    /** A method this server does not know. */
    UNKNOWN(false);

    private final boolean thisIsSupported;

    HTTPMethod(boolean supported) {
        thisIsSupported = supported;
    }

    /**
     * @param name a method name, as in a request line
     * @return the method, or {@link #UNKNOWN}
     */
    public static HTTPMethod parse(String name) {
        for (HTTPMethod method : values()) {
            if (method != UNKNOWN && method.name().equals(name)) {
                return method;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return true if the server handles requests with this method
     */
    public boolean isSupported() {
        return thisIsSupported;
    }
}
