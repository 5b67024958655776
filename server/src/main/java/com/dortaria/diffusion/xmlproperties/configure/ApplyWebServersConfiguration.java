/*
 * Reads WebServers.xml and registers each web server it defines on the server configuration, in
 * file order. For each one it then fills in the client, HTTP, file and REST services on the config
 * that addWebServer returned. A missing file is logged at debug level and adds no servers. Any
 * other load failure, or a value the configuration rejects, propagates as ConfigException.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.webservers.WebServerDefinition;
import com.dortaria.diffusion.xmlproperties.webservers.WebServers;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Loads WebServers.xml and adds its web servers, with their services, to the server
 * configuration, so that connectors can name them. A missing file adds none, and the server makes
 * its default web server if it makes its default connectors.
 */
@Immutable
final class ApplyWebServersConfiguration implements ApplyConfiguration.Configurator {

    private static final String FILE = "WebServers.xml";

    private final Logger log = I18nLogger.getLogger(ApplyWebServersConfiguration.class);

    @Override
    public void configure(XmlConfigurationLoader loader, ServerConfigImpl server) throws ConfigException {
        final WebServers webServers;
        try {
            webServers = loader.create(WebServers.class, KnownConfigurationTypes.WEB_SERVERS, FILE);
        }
        catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }
        for (WebServerDefinition xmlWebServer : webServers.getWebServers()) {
            // Each server is registered by name before its services are configured, because the
            // services attach to the config that this call returns.
            configureWebServer(server.addWebServer(xmlWebServer.getName()), xmlWebServer);
        }
    }

    /**
     * The client, file and REST services are single optional elements and are set only when
     * present. HTTP services, virtual hosts and REST APIs are repeated elements, and an empty list
     * adds none.
     */
    private static void configureWebServer(WebServerConfig config, WebServerDefinition xmlWebServer)
        throws ConfigException {
        final WebServerDefinition.ClientService xmlClientService = xmlWebServer.getClientService();
        if (xmlClientService != null) {
            final ClientServiceConfig clientService = config.setClientService(xmlClientService.getName());
            final String corsOrigin = xmlClientService.getCorsOrigin();
            // The CORS origin is applied only when given, so otherwise the client service keeps
            // whatever origin setting it already has.
            if (corsOrigin != null) {
                clientService.setCORSOrigin(corsOrigin);
            }
        }

        for (WebServerDefinition.HttpService xmlService : xmlWebServer.getHttpServices()) {
            config.addHTTPService(xmlService.getName(), xmlService.getClassName(), xmlService.getUrlPattern());
        }

        final WebServerDefinition.FileService xmlFileService = xmlWebServer.getFileService();
        if (xmlFileService != null) {
            final FileServiceConfig fileService = config.setFileService(xmlFileService.getName());
            for (WebServerDefinition.VirtualHost xmlHost : xmlFileService.getVirtualHosts()) {
                final VirtualHostConfig host =
                    fileService.addVirtualHost(xmlHost.getName(), xmlHost.getHost(), xmlHost.getDocumentRoot());
                // The alias file is optional per virtual host; when it is absent, setAliasFile is
                // never called.
                if (xmlHost.getAliasFile() != null) {
                    host.setAliasFile(xmlHost.getAliasFile());
                }
            }
        }

        final WebServerDefinition.RestService xmlRestService = xmlWebServer.getRestService();
        if (xmlRestService != null) {
            final RestServiceConfig restService = config.setRestService();
            // The file gives the session token timeout in milliseconds, but the configuration
            // takes minutes. toMinutes truncates, so 90000 ms becomes 1 minute and anything below
            // 60000 ms becomes 0.
            final Long timeout = xmlRestService.getSessionTokenTimeout();
            if (timeout != null) {
                restService.setSessionTokenTimeoutInMins(TimeUnit.MILLISECONDS.toMinutes(timeout));
            }
            // Each REST API element adds one API config, matched to a RestApiType constant by its
            // exact name.
            for (WebServerDefinition.RestApi xmlApi : xmlRestService.getRestApis()) {
                // The schema admits only the names of RestApiType's constants.
                restService.addRestApiConfig(RestServiceConfig.RestApiType.valueOf(xmlApi.getType()));
            }
        }
    }
}
