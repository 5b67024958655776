/*
 * Registers the REST services in a PicoContainer. configureRestServices puts one ObjectMapper and
 * a RestClientContextImpl into the main container, then walks the configured web servers; each one
 * with REST configuration gets its own RestClientManager, and each of its HTTP service configs
 * whose URL pattern matches gateway control or login gets a new child container. The gateway and
 * login helpers register their services in that child, resolve them from it, and pass the
 * instances to a static mapper's initialize. ServerConfig and ServiceImplementations must already
 * be resolvable from the main container before configureRestServices is called.
 */
package com.dortaria.diffusion;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.InternalRestApiType;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.server.v4.RESTRegistry;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.rest.GatewayClientKeyMixin;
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
 * Controller for Diffusion REST services.
 *
 */
@Immutable
public final class RestServiceController {

  /**
   * Never instantiated; all members are static.
   */
  private RestServiceController() {
    //Do nothing
  }

  /**
   * Configure Diffusion REST services.
   *
   * @param container the container
   */
  public static void configureRestServices(MutablePicoContainer container) {
    // Registers GatewayClientKeyMixin for GatewayClientKey, adds JavaTimeModule so java.time
    // values can be handled, and turns off WRITE_DATES_AS_TIMESTAMPS so those dates are written as
    // ISO-8601 strings instead of numbers.
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.addMixIn(GatewayClientKey.class, GatewayClientKeyMixin.class);
    objectMapper.registerModule(new JavaTimeModule());
    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // Added to the main container before any child container exists, so every child can resolve it
    // through its parent.
    container.addComponent(objectMapper);
    container.addComponent(RestClientContextImpl.class);
    ServerConfig serverConfig = container.getComponent(ServerConfig.class);
    List<WebServerConfig> webServers = serverConfig.getWebServers();
    webServers.forEach(webServerConfig -> {
      // The cast requires the implementation class; any other RestServiceConfig would throw
      // ClassCastException here.
      RestServiceConfigImpl restServiceConfigImpl = (RestServiceConfigImpl) webServerConfig.getRestServiceConfig();
      // A web server without REST configuration gets no services; return only leaves this lambda
      // and the loop continues with the next web server.
      if (restServiceConfigImpl == null) {
        return;
      }
      // One manager per web server, shared by its gateway and login services, using that server's
      // session token timeout in milliseconds.
      RestClientManager restClientManager = new RestClientManagerImpl(
          container.getComponent(RestClientContextImpl.class),
          restServiceConfigImpl.getSessionTokenTimeoutInMs());
      // If a pattern is listed twice for one web server, a second child container is built and its
      // mapper initialized again.
      restServiceConfigImpl.getHttpServiceConfigs().forEach(httpServiceConfig -> {
        // Services are chosen by URL pattern. A configuration listing both patterns gets both the
        // gateway and the login services. Each web server's services go in a container of their
        // own, over the main one, as their keys are the same for every web server.
        if (InternalRestApiType.GATEWAY_CONTROL.getUrlPattern().equals(httpServiceConfig.getUrlPattern())) {
          configureGatewayRestServices(new DefaultPicoContainer(container), restClientManager);
        }
        if (InternalRestApiType.LOGIN.getUrlPattern().equals(httpServiceConfig.getUrlPattern())) {
          configureLoginRestServices(new DefaultPicoContainer(container), restClientManager);
        }
      });
    });
  }

  /**
   * Configure gateway REST services.
   *
   * @param container the container
   * @param restClientManager the REST client manager
   */
  private static void configureGatewayRestServices(MutablePicoContainer container,
                                                   RestClientManager restClientManager) {
    // Resolved through the parent, since the child container starts empty.
    ServiceImplementations serviceImplementations = container.getComponent(ServiceImplementations.class);
    // Each constructor receives the shared manager, one argument the container resolves, and a
    // service implementation; the client details service gets GATEWAY_CLIENT_DETAILS while the
    // other three get GATEWAY_CLIENT_REQUEST.
    container.addComponent(
        "GatewayClientRequestRestService",
        GatewayClientRequestRestService.class,
        new ConstantParameter(restClientManager),
        ComponentParameter.DEFAULT,
        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)))
            .addComponent(
        "GatewayClientDetailsRestService",
        GetGatewayClientDetailsRestService.class,
        new ConstantParameter(restClientManager),
        ComponentParameter.DEFAULT,
        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_DETAILS)))
            .addComponent(
        "GatewayClientOperationDetailsService",
        GetClientOperationDetailsService.class,
        new ConstantParameter(restClientManager),
        ComponentParameter.DEFAULT,
        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)))
            .addComponent(
        "GetServiceOperationDetailsService",
        GetServiceOperationDetailsService.class,
        new ConstantParameter(restClientManager),
        ComponentParameter.DEFAULT,
        new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)));

    // Lookups are by type, so the string keys above are not needed here; with several gateway web
    // servers this runs once for each.
    GatewayRestServiceMapper.initialize(
        container.getComponent(GatewayClientRequestRestService.class),
        container.getComponent(GetClientOperationDetailsService.class),
        container.getComponent(GetServiceOperationDetailsService.class),
        container.getComponent(GetGatewayClientDetailsRestService.class));
  }

  /**
   * Configure login REST services.
   *
   * @param container the container
   * @param restClientManager the REST client manager
   */
  private static void configureLoginRestServices(MutablePicoContainer container,
                                                 RestClientManager restClientManager) {
    // LoginService takes the manager plus two container-resolved arguments; LogoutService takes
    // only the manager.
    container.addComponent(
        "LoginService",
        LoginService.class,
        new ConstantParameter(restClientManager),
        ComponentParameter.DEFAULT,
        ComponentParameter.DEFAULT)
            .addComponent(
        "LogoutService",
        LogoutService.class,
        new ConstantParameter(restClientManager));
    // As with the gateway mapper, this runs once for each web server listing the login pattern.
    LoginRestServiceMapper.initialize(
        container.getComponent(LoginService.class),
        container.getComponent(LogoutService.class));
  }
}
