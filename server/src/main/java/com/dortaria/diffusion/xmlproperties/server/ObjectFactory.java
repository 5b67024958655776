package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB consults this registry when building a context for the package, and uses these factory
 * methods to create element objects before filling them from XML. Every method returns a fresh
 * instance with all fields unset. Required elements therefore stay null until unmarshalling or a
 * setter provides them.
 */
@XmlRegistry
public class ObjectFactory {
  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
   * com.dortaria.diffusion.xmlproperties.server
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link Server }
   */
  public Server createServer() {
    return new Server();
  }

  /**
   * Create an instance of {@link Multiplexer }
   */
  public Multiplexer createMultiplexer() {
    return new Multiplexer();
  }

  /**
   * Create an instance of {@link Security }
   */
  public Security createSecurity() {
    return new Security();
  }

  /**
   * Create an instance of {@link ClientQueues }
   */
  public ClientQueues createClientQueues() {
    return new ClientQueues();
  }

  /**
   * Create an instance of {@link ConnectionTimeouts }
   */
  public ConnectionTimeouts createConnectionTimeouts() {
    return new ConnectionTimeouts();
  }

  /**
   * Create an instance of {@link ThreadPools }
   */
  public ThreadPools createThreadPools() {
    return new ThreadPools();
  }

  /**
   * Create an instance of {@link SelectorThreadPools }
   */
  public SelectorThreadPools createSelectorThreadPools() {
    return new SelectorThreadPools();
  }

  /**
   * Create an instance of {@link GeoIp }
   */
  public GeoIp createGeoIp() {
    return new GeoIp();
  }

  /**
   * Create an instance of {@link UsrLib }
   */
  public UsrLib createUsrLib() {
    return new UsrLib();
  }

  /**
   * Create an instance of {@link Hooks }
   */
  public Hooks createHooks() {
    return new Hooks();
  }

  /**
   * Create an instance of {@link Fanout }
   */
  public Fanout createFanout() {
    return new Fanout();
  }

  /**
   * Create an instance of {@link Persistence }
   */
  public Persistence createPersistence() {
    return new Persistence();
  }

  /**
   * Create an instance of {@link AuthenticationHandlers }
   */
  public AuthenticationHandlers createAuthenticationHandlers() {
    return new AuthenticationHandlers();
  }

  /**
   * Create an instance of {@link ServerAuthenticationHandler }
   */
  public ServerAuthenticationHandler createServerAuthenticationHandler() {
    return new ServerAuthenticationHandler();
  }

  /**
   * Create an instance of {@link SystemAuthenticationHandler }
   */
  public SystemAuthenticationHandler createSystemAuthenticationHandler() {
    return new SystemAuthenticationHandler();
  }

  /**
   * Create an instance of {@link ControlAuthenticationHandler }
   */
  public ControlAuthenticationHandler createControlAuthenticationHandler() {
    return new ControlAuthenticationHandler();
  }

  /**
   * Create an instance of {@link QueueDefinition }
   */
  public QueueDefinition createQueueDefinition() {
    return new QueueDefinition();
  }

  /**
   * Create an instance of {@link ThreadPoolDefinition }
   */
  public ThreadPoolDefinition createThreadPoolDefinition() {
    return new ThreadPoolDefinition();
  }

  /**
   * Create an instance of {@link SelectorThreadPoolDefinition }
   */
  public SelectorThreadPoolDefinition createSelectorThreadPoolDefinition() {
    return new SelectorThreadPoolDefinition();
  }

  /**
   * Create an instance of {@link FanoutConnection }
   */
  public FanoutConnection createFanoutConnection() {
    return new FanoutConnection();
  }

  /**
   * Create an instance of {@link FanoutLink }
   */
  public FanoutLink createFanoutLink() {
    return new FanoutLink();
  }
}
