/*
 * Holds one named web server with an optional client service, file service and REST service, plus
 * named HTTP services kept in the order they were added. The set methods create a new service
 * object each time and replace any earlier one. setLocked passes the flag down to every service
 * that exists, and all set and add methods fail while the config is locked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link WebServerConfig}.
 */
public final class WebServerConfigImpl extends ConfigImpl implements WebServerConfig {

    private final String name;

    /**
     * This stays null until setClientService is called, as do fileService and restService.
     */
    private ClientServiceConfigImpl clientService;

    private FileServiceConfigImpl fileService;

    private RestServiceConfigImpl restService;

    /**
     * The services are keyed by trimmed name, and the LinkedHashMap keeps getHTTPServices in the
     * order they were added.
     */
    private final Map<String, HTTPServiceConfigImpl> httpServices = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param name the web server name
     * @throws ConfigException if the name is blank
     */
    WebServerConfigImpl(String name) throws ConfigException {
        this.name = checkAndTrim("Web server name", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ClientServiceConfig getClientService() {
        return clientService;
    }

    @Override
    public ClientServiceConfig setClientService(String serviceName) throws ConfigException {
        failIfLocked();
        // A second call replaces the earlier client service, and any settings made on it are lost.
        clientService = new ClientServiceConfigImpl(serviceName);
        return clientService;
    }

    @Override
    public FileServiceConfig getFileService() {
        return fileService;
    }

    @Override
    public FileServiceConfig setFileService(String serviceName) throws ConfigException {
        failIfLocked();
        fileService = new FileServiceConfigImpl(serviceName);
        return fileService;
    }

    @Override
    public List<HTTPServiceConfig> getHTTPServices() {
        return new ArrayList<>(httpServices.values());
    }

    @Override
    public HTTPServiceConfig addHTTPService(String serviceName, String className, String urlPattern)
        throws ConfigException {
        failIfLocked();
        final HTTPServiceConfigImpl service = new HTTPServiceConfigImpl(serviceName, className, urlPattern);
        // The check uses the name as stored by HTTPServiceConfigImpl, so a duplicate is rejected
        // and the existing service stays as it was.
        if (httpServices.putIfAbsent(service.getName(), service) != null) {
            throw new ConfigException("HTTP service " + serviceName + " is already defined");
        }
        return service;
    }

    @Override
    public RestServiceConfig getRestServiceConfig() {
        return restService;
    }

    @Override
    public RestServiceConfig setRestService() throws ConfigException {
        failIfLocked();
        // Calling this again replaces the REST service, dropping any APIs and timeout already set
        // on the old one.
        restService = new RestServiceConfigImpl();
        return restService;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The client, file and REST services are optional, so each is locked only if it has been
        // set.
        if (clientService != null) {
            clientService.setLocked(locked);
        }
        // Every HTTP service added so far is locked or unlocked with this server.
        httpServices.values().forEach(service -> service.setLocked(locked));
        if (fileService != null) {
            fileService.setLocked(locked);
        }
        if (restService != null) {
            restService.setLocked(locked);
        }
    }
}
