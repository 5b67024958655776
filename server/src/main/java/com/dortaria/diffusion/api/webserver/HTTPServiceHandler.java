package com.dortaria.diffusion.api.webserver;

/**
 * User code that answers the HTTP requests of a web server's HTTP service. The web server creates
 * one instance for each service, tells it the service details, then passes it each request whose
 * path matches the service's URL pattern.
 */
public interface HTTPServiceHandler {

    /**
     * Called once, before any request, with the details of the service.
     *
     * @param serviceDetails the service details
     */
    void setServiceDetails(HTTPServiceDetails serviceDetails);

    /**
     * Answers a request, by writing a response to it or closing it.
     *
     * @param request the request
     */
    void handleHTTPRequest(HTTPRequest request);
}
