package com.dortaria.diffusion.api.config;

/**
 * The web server service through which sessions connect over HTTP and WebSocket.
 */
public interface ClientServiceConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the debug flag.
     *
     * @return the debug flag
     */
    boolean isDebug();

    /**
     * Sets the debug flag.
     *
     * @param debug the debug flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setDebug(boolean debug) throws ConfigException;

    /**
     * Returns the CORS origin.
     *
     * @return the CORS origin
     */
    String getCORSOrigin();

    /**
     * Sets the CORS origin.
     *
     * @param corsOrigin the CORS origin
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setCORSOrigin(String corsOrigin) throws ConfigException;

    /**
     * Returns the websocket origin.
     *
     * @return the websocket origin
     */
    String getWebsocketOrigin();

    /**
     * Returns the cookie disabled flag.
     *
     * @return the cookie disabled flag
     */
    boolean isCookieDisabled();

    /**
     * Returns the message sequence timeout, in milliseconds.
     *
     * @return the message sequence timeout in milliseconds
     */
    long getMessageSequenceTimeout();

    /**
     * Returns the maximum inbound request size, in bytes.
     *
     * @return the maximum inbound request size in bytes
     */
    int getMaximumInboundRequestSize();

    /**
     * Sets the maximum inbound request size, in bytes.
     *
     * @param maximumInboundRequestSize the maximum inbound request size in bytes
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;
}
