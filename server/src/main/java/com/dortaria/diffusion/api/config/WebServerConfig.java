package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * A web server that connectors pass HTTP requests to, with the services that handle them.
 */
public interface WebServerConfig extends Config {

    /**
     * Returns the web server name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the client service, through which sessions connect.
     *
     * @return the client service, or null if there is none
     */
    ClientServiceConfig getClientService();

    /**
     * Creates the client service, replacing any there was.
     *
     * @param name the service name
     * @return the new client service
     * @throws ConfigException if the configuration is locked or the name is blank
     */
    ClientServiceConfig setClientService(String name) throws ConfigException;

    /**
     * Returns the file service.
     *
     * @return the file service, or null if there is none
     */
    FileServiceConfig getFileService();

    /**
     * Creates the file service, replacing any there was.
     *
     * @param name the service name
     * @return the new file service
     * @throws ConfigException if the configuration is locked or the name is blank
     */
    FileServiceConfig setFileService(String name) throws ConfigException;

    /**
     * Returns the HTTP services in the order in which requests are matched to them.
     *
     * @return the HTTP services
     */
    List<HTTPServiceConfig> getHTTPServices();

    /**
     * Adds an HTTP service.
     *
     * @param name the service name
     * @param className the class of the {@code HTTPServiceHandler}
     * @param urlPattern the regular expression that request paths must match
     * @return the new service
     * @throws ConfigException if the configuration is locked, a value is blank or the name is used
     */
    HTTPServiceConfig addHTTPService(String name, String className, String urlPattern) throws ConfigException;

    /**
     * Returns the REST service.
     *
     * @return the REST service, or null if there is none
     */
    RestServiceConfig getRestServiceConfig();

    /**
     * Creates the REST service, replacing any there was.
     *
     * @return the new REST service
     * @throws ConfigException if the configuration is locked
     */
    RestServiceConfig setRestService() throws ConfigException;
}
