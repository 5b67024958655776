/*
 * Builds the REST services for each configured web server inside a PicoContainer. A shared Jackson
 * ObjectMapper and a RestClientContextImpl go into the main container once. Then each web server
 * that has a REST config gets one RestClientManager, and each of its HTTP service configs whose
 * URL pattern is gateway-control or login gets its services registered in a fresh child container.
 * Those services are then handed to the matching static mapper's initialize method. ServerConfig
 * and ServiceImplementations must already be in the container before this runs.
 */
package com.dortaria.diffusion;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.InternalRestApiType;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.command.server.v4.RESTRegistry;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.rest.LoginRestServiceMapper;
import com.dortaria.diffusion.rest.LoginService;
import com.dortaria.diffusion.rest.LogoutService;
import com.dortaria.diffusion.rest.RestClientContextImpl;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.RestClientManagerImpl;
import com.dortaria.diffusion.rest.gateway.GatewayClientRequestRestService;
import com.dortaria.diffusion.rest.gateway.GatewayRestServiceMapper;
import com.dortaria.diffusion.rest.gateway.GetClientOperationDetailsService;
import com.dortaria.diffusion.rest.gateway.GetGatewayClientDetailsRestService;
import com.dortaria.diffusion.rest.gateway.GetServiceOperationDetailsService;
import com.dortaria.repackaged.picocontainer.DefaultPicoContainer;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.parameters.ComponentParameter;
import com.dortaria.repackaged.picocontainer.parameters.ConstantParameter;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Controller class for REST services
 *
 */
@Immutable
@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
public final class RestServiceController {

    /**
     * Prevents instantiation; the class is used only through its static method.
     */
    private RestServiceController() {

    }

	/**
	 * Config de webrver and create any REST services configure so they are available.
	 * @param container the {@link MutablePicoContainer}
	 */
	public static void configureRestServices(MutablePicoContainer container) {
        // JavaTimeModule lets java.time values be serialized, and turning off
        // WRITE_DATES_AS_TIMESTAMPS writes them as ISO-8601 text instead of numbers.
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Registered in the main container so every child container built below can resolve it
        // through its parent.
        container.addComponent(objectMapper);
        // Registered by class and built by the container; it is fetched below as the context for
        // every web server's RestClientManager.
        container.addComponent(RestClientContextImpl.class);

        // If ServerConfig is not registered, getComponent returns null and the next call throws
        // NullPointerException.
        final ServerConfig serverConfig = container.getComponent(ServerConfig.class);
        final List<WebServerConfig> webServers = serverConfig.getWebServers();

        webServers.forEach(webServerConfig -> {
            // The cast requires the internal implementation; any other RestServiceConfig type
            // throws ClassCastException here.
            final RestServiceConfigImpl restServiceConfigImpl =
					(RestServiceConfigImpl) webServerConfig.getRestServiceConfig();

            // A web server with no REST config gets no services; the return ends only this
            // server's lambda, so later servers are still processed.
            if (restServiceConfigImpl == null) {
                return;
            }

            // One manager per web server, shared by all the gateway and login services set up for
            // that server, with the session token timeout taken from that server's REST config.
            final RestClientManager restClientManager =
					new RestClientManagerImpl(
							container.getComponent(RestClientContextImpl.class),
                            restServiceConfigImpl.getSessionTokenTimeoutInMs());
            // HTTP service configs whose URL pattern matches neither REST API type are ignored.
            // Each web server's services go in a container of their own, over the main one, as
            // their keys are the same for every web server.
            restServiceConfigImpl.getHttpServiceConfigs().forEach(httpServiceConfig -> {
				if (InternalRestApiType.GATEWAY_CONTROL.getUrlPattern()
						.equals(httpServiceConfig.getUrlPattern())) {
					// A pattern that appears twice builds a second set of services in another
					// child container and calls initialize again.
					configureGatewayRestServices(new DefaultPicoContainer(container), restClientManager);
				}
				if (InternalRestApiType.LOGIN.getUrlPattern().equals(httpServiceConfig.getUrlPattern())) {
					configureLoginRestServices(new DefaultPicoContainer(container), restClientManager);
				}
			});
        });
    }

    /**
     * Registers four gateway services under string keys. Each takes the shared RestClientManager
     * as its first constructor argument, a container-resolved second argument, and a
     * ServiceImplementations entry as its third. The services are then fetched by type and passed
     * to GatewayRestServiceMapper.initialize. Three of the services take the
     * GATEWAY_CLIENT_REQUEST entry and one takes GATEWAY_CLIENT_DETAILS.
     */
    private static void configureGatewayRestServices(
			MutablePicoContainer container,
			RestClientManager restClientManager) {
        // The child container holds no ServiceImplementations of its own, so this resolves from
        // the parent; it must be registered there first.
        ServiceImplementations serviceImplementations = container.getComponent(ServiceImplementations.class);

        // Configure all the rest services
		container.addComponent("GatewayClientRequestRestService", GatewayClientRequestRestService.class,
				new ConstantParameter(restClientManager),
				ComponentParameter.DEFAULT,
				new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)))
				.addComponent("GatewayClientDetailsRestService", GetGatewayClientDetailsRestService.class,
						new ConstantParameter(restClientManager),
						ComponentParameter.DEFAULT,
                        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_DETAILS)))
				.addComponent("GatewayClientOperationDetailsService", GetClientOperationDetailsService.class,
						new ConstantParameter(restClientManager),
						ComponentParameter.DEFAULT,
                        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)))
				.addComponent("GetServiceOperationDetailsService", GetServiceOperationDetailsService.class,
						new ConstantParameter(restClientManager),
						ComponentParameter.DEFAULT,
                        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)));

        // Initialise the "router" ready to accept REST requests
		GatewayRestServiceMapper.initialize(
				container.getComponent(GatewayClientRequestRestService.class),
                container.getComponent(GetClientOperationDetailsService.class),
                container.getComponent(GetServiceOperationDetailsService.class),
                container.getComponent(GetGatewayClientDetailsRestService.class));
    }

	/**
	 * LoginService gets the manager plus one container-resolved argument, while LogoutService gets
	 * only the manager; both are then fetched by type and passed to
	 * LoginRestServiceMapper.initialize.
	 */
	private static void configureLoginRestServices(
			MutablePicoContainer container,
			RestClientManager restClientManager) {
		container.addComponent(
				"LoginService", LoginService.class, new ConstantParameter(restClientManager), ComponentParameter.DEFAULT)
				.addComponent("LogoutService", LogoutService.class, new ConstantParameter(restClientManager));
		LoginRestServiceMapper.initialize(
				container.getComponent(LoginService.class),
				container.getComponent(LogoutService.class));
	}
}
