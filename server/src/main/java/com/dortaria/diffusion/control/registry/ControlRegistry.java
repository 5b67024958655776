package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

/**
 * Facade for the control registry, which holds the control points used to bind
 * endpoints to controlled services.
 */
public interface ControlRegistry {

  /**
   * An interface which can be used to add or remove an Endpoint associated with a service
   * control point.
   */
  interface ControlPoint {

    /**
     * Add (if not already present) the given endpoint and service locator to the group of
     * endpoints using the registered service definition.
     *
     * @param group           a ControlGroup.
     * @param endpoint        a ServiceWiring.
     * @param serviceLocator  a ServiceLocator.
     * @throws ControlBindingException if the endpoint was already bound
     */
    void addToPool(ControlGroup group, ServiceWiring endpoint, ServiceLocator serviceLocator)
        throws ControlBindingException;

    /**
     * Add (if not already present) the given endpoint and service locator
     * to the group of endpoints using the registered service definition.
     *
     * @param group           a ControlGroup.
     * @param endpoint        a ServiceWiring.
     * @param serviceLocator  a ServiceLocator.
     * @param attachment      Binding specific data attached to the entry
     * @throws ControlBindingException if the endpoint was already bound
     */
    void addToPool(ControlGroup group, ServiceWiring endpoint, ServiceLocator serviceLocator, Object attachment)
        throws ControlBindingException;

    /**
     * Removes the service associated with the given endpoint
     * from the group of endpoints using the registered service definition.
     *
     * @param groupDefinition a ControlGroup.
     * @param endpoint        a ServiceWiring
     */
    void removeFromPool(
        ControlGroup groupDefinition,
        ServiceWiring endpoint);

  }

  /**
   * An interface which can be used to add or update an Endpoint associated with
   * a particular service control point at a topic-hierarchy level, e.g. a service
   * to be invoked corresponding to a given topic tree position and all of its descendants,
   * unless some other binding matches a more specific path.
   *
   * @param <C> command type
   * @param <R> response type
   */
  interface PathControlPoints<C, R> {
    /**
     * Returns a {@link ControlPoint} for a given topic path.
     *
     * @param path the topic path.
     * @return a ControlPoint, never null.
     * @throws InvalidPathException if the path is not valid.
     */
    ControlPoint get(String path) throws InvalidPathException;

    /**
     * Chooses an appropriate endpoint given the registered service definition, a path and
     * an endpoint-selection strategy. Invokes the same within the binding resolved through
     * the best-fit matching bound topics in the topic tree.
     *
     * <p>Returns null if no active endpoints are registered for any of the topics that are
     * ancestors (inclusive) of the given path.
     *
     * @param loadBalancingStrategy the endpoint-selection strategy.
     * @param path                  a path.
     * @return a Binding, or null if no active endpoints are registered.
     */
    Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy, String path);

    /**
     * Chooses an appropriate endpoint given the registered service definition and a path.
     * Invokes the same within the binding resolved through the best-fit matching bound topics
     * in the topic tree.
     *
     * <p>Returns null if no active endpoints are registered for any of the topics that are
     * ancestors (inclusive) of the given path.
     *
     * @param path  a path.
     * @return a Binding, or null if no active endpoints are registered.
     */
    Binding<C, R> chooseBinding(String path);
  }

  /**
   * A service control point common to the whole server, from which a binding can be chosen.
   *
   * @param <C> command type
   * @param <R> response type
   */
  interface GlobalControlPoint<C, R> extends ControlPoint {

    /**
     * Chooses an appropriate endpoint given the registered service definition.
     *
     * @param loadBalancingStrategy the endpoint-selection strategy.
     * @return a Binding, or null if no endpoints are active.
     */
    Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy);
  }

  /**
   * An endpoint bound to a service.
   *
   * @param <C> command type
   * @param <R> response type
   */
  interface Binding<C, R> {

    /**
     * @return the reference associated with the binding.
     */
    ServiceReference<C, R> getServiceReference();

    /**
     * @return the endpoint of the binding.
     */
    ServiceWiring getEndPoint();

    /**
     * @return the attachment associated with the endpoint.
     */
    Object getAttachment();

  }

  /**
   * Creates or reuses a Control Point common to the whole server (i.e. cluster-wide),
   * qualified by the given qualifier.
   *
   * @param serviceDefinition a ServiceDefinition.
   * @param qualifier         a qualifier.
   * @return a GlobalControlPoint.
   */
  <C, R> GlobalControlPoint<C, R> ensureGlobalControlPoint(ServiceDefinition<C, R> serviceDefinition, Object qualifier);

  /**
   * Creates or reuses a Control Point common to the whole server (i.e. cluster-wide).
   *
   * @param serviceDefinition a ServiceDefinition.
   * @return a GlobalControlPoint.
   */
  <C, R> GlobalControlPoint<C, R> ensureGlobalControlPoint(ServiceDefinition<C, R> serviceDefinition);

  /**
   * Get a Control Point common to the whole server (i.e. cluster-wide),
   * qualified by the given qualifier.
   *
   * @param serviceDefinition a ServiceDefinition.
   * @param qualifier         a qualifier.
   * @return a GlobalControlPoint, if found; otherwise throws an exception.
   * @throws UnknownControlPointException if not found.
   */
  <C, R> GlobalControlPoint<C, R> getGlobalControlPoint(
      ServiceDefinition<C, R> serviceDefinition,
      Object qualifier) throws UnknownControlPointException;

  /**
   * Get a Control Point common to the whole server (i.e. cluster-wide).
   *
   * @param serviceDefinition a ServiceDefinition.
   * @return a GlobalControlPoint, if found; otherwise throws an exception.
   * @throws UnknownControlPointException if not found.
   */
  <C, R> GlobalControlPoint<C, R> getGlobalControlPoint(ServiceDefinition<C, R> serviceDefinition)
      throws UnknownControlPointException;

  /**
   * Get the path control points for the given service definition, which hold the
   * bindings for all the registered paths.
   *
   * @param serviceDefinition a ServiceDefinition.
   * @return a PathControlPoints, or throws an exception
   * @throws UnknownControlPointException if not found.
   */
  <C, R> PathControlPoints<C, R> getPathControlPoints(ServiceDefinition<C, R> serviceDefinition)
      throws UnknownControlPointException;

  /**
   * Get or creates the path control points for the given service definition, which hold
   * the bindings for all the registered paths.
   *
   * @param serviceDefinition a ServiceDefinition.
   * @return a PathControlPoints.
   */
  <C, R> PathControlPoints<C, R> ensurePathControlPoints(ServiceDefinition<C, R> serviceDefinition);

  /**
   * Notify when a binding gets created at a given path.
   *
   * @param <C> cmd type
   * @param <R> reply type
   */
  interface BindingEvents<C, R> {

    /**
     * Called whenever the first binding get installed at a given path.
     * @param group control group
     * @param path topic path
     * @param binding binding
     */
    void onFirstBinding(ControlGroup group, String path, Binding<C,R> binding);

  }

  /**
   * Get or creates the path control points for the given service definition and
   * binding callbacks, which hold the bindings for all the registered paths.
   *
   * @param serviceDefinition a ServiceDefinition.
   * @param callbacks The binding callback
   * @return a PathControlPoints.
   */
  <C, R> PathControlPoints<C, R> ensurePathControlPoints(
    ServiceDefinition<C, R> serviceDefinition,
    BindingEvents<C,R> callbacks);

}
