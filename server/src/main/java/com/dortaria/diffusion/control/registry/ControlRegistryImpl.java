/*
 * Keeps control points in two concurrent maps: global ones keyed by a service definition or by a
 * pair of definition and qualifier, and path ones keyed by definition, each holding an index of
 * binding pools by topic path. An add call obtains a service reference from the locator, wraps it
 * with the endpoint and attachment in a Binding, and puts it in a BindingPool, which is tied to
 * one control group and holds many endpoints. chooseBinding hands the pool's endpoints to a
 * load-balancing strategy and returns the binding for the selected endpoint. The cluster routing
 * registry is told to register a handler after each successful add and to deregister it once a
 * pool becomes empty.
 */
package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The default implementation of a ControlRegistry.
 */
@ThreadSafe
public final class ControlRegistryImpl implements ControlRegistry {
  private static final Logger LOG = I18nLogger.getLogger(ControlRegistryImpl.class);
  /**
   * Ignores all its arguments; ensurePathControlPoints(service) passes it when the caller supplies
   * no callbacks.
   */
  private static final BindingEvents<Object,Object> NULL_BINDING_CALLBACKS = (group, path, binding) -> {};

  /**
   * The global control points. A key in this map may either be a ServiceDefinition or
   * a pair of a ServiceDefinition and a qualifier.
   */
  private final ConcurrentMap<Object, GlobalControlPointImpl<?, ?>> serverControlPoints =
      new ConcurrentHashMap<>();
  /**
   * The topic hierarchy control points. They work just like global
   * control points but they apply to a single topic hierarchy. A key in this map
   * may only be a ServiceDefinition.
   */
  private final ConcurrentMap<ServiceDefinition<?, ?>, PathControlPointsImpl<?, ?>> topicControlPoints =
      new ConcurrentHashMap<>();

  /**
   * Receives register calls after each successful add and deregister calls when a global or path
   * pool empties.
   */
  private final ClusterHandlerRoutingRegistry clusterHandlerRoutingRegistry;

  /**
   * Constructor.
   *
   * @param clusterHandlerRoutingRegistry a ClusterHandlerRoutingRegistry.
   */
  public ControlRegistryImpl(ClusterHandlerRoutingRegistry clusterHandlerRoutingRegistry) {
    this.clusterHandlerRoutingRegistry = clusterHandlerRoutingRegistry;
  }

  @Override
  public <C, R> GlobalControlPoint<C, R> getGlobalControlPoint(
      ServiceDefinition<C, R> service) throws UnknownControlPointException {

    // Looks up only the unqualified key, so a control point created with a qualifier is stored
    // under a Pair key and is not found here.
    @SuppressWarnings("unchecked")
    final GlobalControlPointImpl<C, R> result =
        (GlobalControlPointImpl<C, R>) serverControlPoints.get(service);

    if (null == result) {
      throw new UnknownControlPointException("no server-scope control point for " + service);
    }

    return result;
  }

  @Override
  public <C, R> GlobalControlPoint<C, R> ensureGlobalControlPoint(
      ServiceDefinition<C, R> service) {

    // A candidate is built on every call, but putIfAbsent keeps whichever instance was stored
    // first, so concurrent callers all receive the same control point and the spare is dropped.
    final GlobalControlPointImpl<C, R> newCP = new GlobalControlPointImpl<>(service);
    @SuppressWarnings("unchecked")
    final GlobalControlPointImpl<C, R> previous =
        (GlobalControlPointImpl<C, R>) serverControlPoints.putIfAbsent(service, newCP);

    return previous != null ? previous : newCP;
  }

  @Override
  public <C, R> GlobalControlPoint<C, R> getGlobalControlPoint(
      ServiceDefinition<C, R> service, Object qualifier) throws UnknownControlPointException {

    // The key must equal the one built by ensureGlobalControlPoint for the same definition and
    // qualifier, or the lookup fails.
    final Pair<ServiceDefinition<C, R>, Object> key = Pair.of(service, qualifier);

    @SuppressWarnings("unchecked")
    final GlobalControlPointImpl<C, R> result = (GlobalControlPointImpl<C, R>) serverControlPoints.get(key);

    if (null == result) {
      throw new UnknownControlPointException("no server-scope control point for " + qualifier);
    }

    return result;
  }

  @Override
  public <C, R> GlobalControlPoint<C, R> ensureGlobalControlPoint(
      ServiceDefinition<C, R> service, Object qualifier) {

    // Qualified points share the map with unqualified ones; the Pair key keeps them apart from the
    // plain definition key.
    final Pair<ServiceDefinition<C, R>, Object> key = Pair.of(service, qualifier);
    final GlobalControlPointImpl<C, R> newCP = new GlobalControlPointImpl<>(service);

    @SuppressWarnings("unchecked")
    final GlobalControlPointImpl<C, R> previous =
        (GlobalControlPointImpl<C, R>) serverControlPoints.putIfAbsent(key, newCP);

    return previous != null ? previous : newCP;
  }

  @Override
  public <C, R> PathControlPoints<C, R> getPathControlPoints(
      ServiceDefinition<C, R> service) throws UnknownControlPointException {

    // Each definition maps to at most one path control points instance, which holds every path for
    // that service.
    @SuppressWarnings("unchecked")
    final PathControlPointsImpl<C, R> result = (PathControlPointsImpl<C, R>) topicControlPoints.get(service);

    if (null == result) {
      throw new UnknownControlPointException("no topic hierarchy scope control points for " + service);
    }

    return result;
  }

  @Override
  public <C, R> PathControlPoints<C, R> ensurePathControlPoints(
      ServiceDefinition<C, R> service, BindingEvents<C, R> callbacks) {

    // If an instance already exists for this definition, this candidate and its callbacks are
    // discarded and the existing one keeps the callbacks it was created with.
    final PathControlPointsImpl<C, R> newCP = new PathControlPointsImpl<>(service, callbacks);
    @SuppressWarnings("unchecked")
    final PathControlPointsImpl<C, R> previous = (PathControlPointsImpl<C, R>) topicControlPoints.putIfAbsent(
      service,
      newCP
    );
    return previous != null ? previous : newCP;
  }

  @Override
  public <C, R> PathControlPoints<C, R> ensurePathControlPoints(ServiceDefinition<C, R> service) {
    // The no-op callbacks ignore their arguments, so they serve for any command and response type
    @SuppressWarnings("unchecked")
    final BindingEvents<C, R> callbacks = (BindingEvents<C, R>) (BindingEvents<?, ?>) NULL_BINDING_CALLBACKS;
    return ensurePathControlPoints(service, callbacks);
  }

  /**
   * A control binding matches a controlled service to a control group, but can have multiple
   * endpoints in the same control group. By default these are selected in a round-robin fashion.
   *
   * @param <C> command type
   * @param <R> response type
   */
  private static class BindingPool<C, R> {

    private final ServiceDefinition<C, R> serviceDefinition;
    private final ControlGroup group;
    /**
     * Maps each endpoint to its binding; its key set is the list of endpoints the load-balancing
     * strategy chooses from.
     */
    private final ConcurrentMap<ServiceWiring, Binding<C, R>> bindings = new ConcurrentHashMap<>();
    /**
     * Exposes this pool's endpoints to a strategy and caches the endpoint list between changes.
     */
    private final EndPointBindingImpl endPointBinding = new EndPointBindingImpl();
    /**
     * Each pool has its own round-robin strategy instance, used by the no-argument getBinding.
     */
    private final LoadBalancingStrategy<ServiceWiring> roundRobinLoadBalancer = new RoundRobinLoadBalancer<>();

    /**
     * Constructor for the first service locator in a group.
     *
     * @param serviceDefinition a ServiceDefinition.
     * @param group            a ControlGroup.
     * @param endpoint         a ServiceWiring.
     * @param binding a Binding
     */
    BindingPool(
      ServiceDefinition<C, R> serviceDefinition,
      ControlGroup group,
      ServiceWiring endpoint,
      Binding<C, R> binding) {
      this.serviceDefinition = serviceDefinition;
      this.group = group;
      // The pool starts with one endpoint, so it is never empty when created; endPointAdded is not
      // called here, so lastAddedTime stays 0 until a second endpoint is added.
      bindings.put(endpoint, binding);
    }

    int size() {
      return bindings.size();
    }

    void addIfAbsent(ControlGroup expectedControlGroup, ServiceWiring endpoint, Binding<C, R> binding)
        throws ControlBindingException {

      // A pool belongs to a single control group; the check runs before the put, so a mismatch
      // leaves the map unchanged.
      if (!group.equals(expectedControlGroup)) {
        throw new ControlBindingException(
            String.format(
                "Control group '%s' is incompatible with existing binding %s",
                expectedControlGroup,
                this));
      }
      // On a duplicate endpoint the existing binding is kept, the new one is dropped and the
      // caller gets an exception.
      if (bindings.putIfAbsent(endpoint, binding) != null) {
        throw new ControlBindingException(String.format("Endpoint '%s' is already bound to %s", endpoint, this));
      }

      // Clears the cached endpoint list and records the time, only after a new endpoint was really
      // added.
      endPointBinding.endPointAdded();
    }

    void removeFromGroup(ControlGroup cg, ServiceWiring key) {
      // A group mismatch or an unknown endpoint is ignored silently; only an actual removal clears
      // the cache and logs.
      if (group.equals(cg)) {
        if (bindings.remove(key) != null) {
          endPointBinding.endPointRemoved();
          LOG.debug(
              "removed ServiceLocator for {} from {}",
              key,
              this);
        }
      }
    }

    /**
     * The strategy selects from the endpoint view, but the selected endpoint may be removed before
     * the map lookup, in which case the lookup returns null and selection is repeated; the method
     * returns null only when the strategy selects nothing.
     */
    public Binding<C, R> getBinding(LoadBalancingStrategy<ServiceWiring> loadBalancing) {
      Binding<C, R> binding;
      // Retry if the selected endpoint was removed concurrently
      do {
        ServiceWiring selection = loadBalancing.select(endPointBinding);
        if (selection == null) {
          // Logs an internationalised message key with this pool as its argument.
          LOG.info("CONTROL_REGISTRY_NO_CONTROLLER", this);
          return null;
        }
        binding = bindings.get(selection);
      } while (binding == null);
      return binding;
    }

    public Binding<C, R> getBinding() {
      return getBinding(roundRobinLoadBalancer);
    }

    /**
     * @return diagnostics information for this entity, to be used for logging and
     * troubleshooting.
     */
    public String toStringDetail() {
      // Includes the bindings map itself, so every endpoint and its binding appear in the log
      // text.
      return String.format(
          "service=%s, control group=%s, locators=%s",
          serviceDefinition,
          group,
          bindings);
    }

    @Override
    public String toString() {
      return "ControlBinding(" + toStringDetail() + ")";
    }

    /**
     * Gives strategies a lazily rebuilt, cached snapshot of the endpoints; the cache is cleared on
     * every add and remove.
     */
    private final class EndPointBindingImpl
        implements LoadBalancingStrategy.EndPointBinding<ServiceWiring> {

      @GuardedBy("this")
      private List<ServiceWiring> endpointList;
      private volatile long lastAddedTime;

      void endPointAdded() {
        // Reuses the removal path to clear the cache under the lock before the new time is
        // published.
        endPointRemoved();

        // Volatile, so strategies reading lastAddedTime without the lock see the latest value.
        lastAddedTime = SystemTime.currentTimeMillis();
      }

      synchronized void endPointRemoved() {
        // Null forces the next getAvailableEndPoints call to rebuild the list from the map.
        endpointList = null;
      }

      @Override
      public boolean isAvailable(ServiceWiring endPoint) {
        // Checks the live map rather than the cached list, so a removal shows up at once.
        return bindings.containsKey(endPoint);
      }

      @Override
      public synchronized List<ServiceWiring> getAvailableEndPoints() {
        // Copies the keys into an unmodifiable list that callers can hold while the map changes;
        // for example with A and B bound the list is [A, B], and after A is removed the next call
        // builds [B].
        if (endpointList == null) {
          endpointList = Collections.unmodifiableList(new ArrayList<>(bindings.keySet()));
        }
        return endpointList;
      }

      @Override
      public long lastAddedTime() {
        return lastAddedTime;
      }

    }

  }


  /**
   * A control point for a single service, common to an entire server (cluster).
   *
   * @param <C> command type
   * @param <R> response type
   */
  @ThreadSafe
  private final class GlobalControlPointImpl<C, R> implements GlobalControlPoint<C, R> {

    private final ServiceDefinition<C, R> serviceDefinition;

    /**
     * Null while no endpoints are bound; set by the first add and cleared when the last endpoint
     * is removed.
     */
    @GuardedBy("this")
    private BindingPool<C, R> pool = null;

    GlobalControlPointImpl(ServiceDefinition<C, R> serviceDefinition) {
      this.serviceDefinition = serviceDefinition;
    }

    @Override
    public void addToPool(ControlGroup group, ServiceWiring endpoint, ServiceLocator sl)
        throws ControlBindingException {
      addToPool(group, endpoint, sl, null);
    }

    @Override
    public void addToPool(ControlGroup controlGroup, ServiceWiring endpoint, ServiceLocator sl,
                          Object attachment) throws ControlBindingException {

      // The reference is obtained before taking the lock, once per call, even if the add later
      // fails.
      final ServiceReference<C, R> serviceReference = sl.obtainService(serviceDefinition);
      Binding<C, R> binding = new Binding<C, R>() {
        @Override
        public ServiceReference<C, R> getServiceReference() {
          return serviceReference;
        }

        @Override
        public ServiceWiring getEndPoint() {
          return endpoint;
        }

        @Override
        public Object getAttachment() {
          return attachment;
        }
      };

      // Locking makes create-or-add plus registration atomic with respect to removeFromPool and
      // chooseBinding.
      synchronized (this) {
        if (pool == null) {
          // The first endpoint fixes the pool's control group until the pool is discarded.
          pool = new BindingPool<>(serviceDefinition, controlGroup, endpoint, binding);

          LOG.debug("created {}", pool);
        }
        else {
          // Throws on a group mismatch or duplicate endpoint, so the registration below is
          // skipped.
          pool.addIfAbsent(controlGroup, endpoint, binding);
        }

        clusterHandlerRoutingRegistry.registerGlobalScopeHandler(serviceDefinition);
      }
    }

    @Override
    public void removeFromPool(ControlGroup controlGroup, ServiceWiring endpoint) {

      synchronized (this) {
        if (pool != null) {
          pool.removeFromGroup(controlGroup, endpoint);
          // Discarding the empty pool lets a later add start a new pool under a different control
          // group.
          if (pool.size() == 0) {
            pool = null;

            clusterHandlerRoutingRegistry.deregisterGlobalScopeHandler(serviceDefinition);
          }
        }
      }
    }

    @Override
    public Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancerStrategy) {
      BindingPool<C, R> p;
      synchronized (this) {
        // Only the pool reference is read under the lock; selection runs outside it so a strategy
        // does not block adds and removes.
        p = pool;
      }
      if (p == null) {
        return null;
      }
      else {
        return p.getBinding(loadBalancerStrategy);
      }
    }

  }

  /**
   * Represents a binding within a topic hierarchy.
   *
   * @param <C> command type
   * @param <R> response type
   */
  private static final class TopicBindingPool<C, R> extends BindingPool<C, R> {

    /**
     * Used only to add the path to the diagnostic text.
     */
    private final String path;

    /**
     * Constructor for a BindingPool with a single endpoint.
     *
     * @param path              the tree position associated with the pool.
     * @param serviceDefinition a ServiceDefinition.
     * @param group             a ControlGroup.
     * @param endpoint          the initial ServiceWiring.
     * @param binding           the initial Binding.
     */
    TopicBindingPool(
      String path,
      ServiceDefinition<C, R> serviceDefinition,
      ControlGroup group,
      ServiceWiring endpoint,
      Binding<C, R> binding) {

      super(serviceDefinition, group, endpoint, binding);
      this.path = path;
    }

    @Override
    public String toStringDetail() {
      return super.toStringDetail() + ", path=" + path;
    }

  }

  /**
   * The topic hierarchy control points for a single service. They work just like global
   * control points but they apply to a single topic hierarchy, with a binding pool per path.
   *
   * @param <C> command type
   * @param <R> response type
   */
  @ThreadSafe
  private final class PathControlPointsImpl<C, R> implements PathControlPoints<C, R> {

    private final ServiceDefinition<C, R> serviceDefinition;
    /**
     * get, putIfAbsent and remove use the canonical path from get(String), while both
     * chooseBinding methods pass the caller's path to find unchanged.
     */
    private final HierarchyIndex<BindingPool<C, R>> poolsByPath =
        new HierarchyIndexBuilder<BindingPool<C, R>>().build();

    private final BindingEvents<C, R> bindingEvents;

    PathControlPointsImpl(
      ServiceDefinition<C, R> serviceDefinition, BindingEvents<C, R> callbacks) {
      this.serviceDefinition = serviceDefinition;
      this.bindingEvents = callbacks;
    }

    @Override
    public ControlPoint get(String path) throws InvalidPathException {
      // The path is validated in canonical form and that form is what the control point keeps; the
      // error message reports the original input.
      String canonical = TopicPathUtilities.canonicalisePath(path);
      if (!TopicPathUtilities.isValidPath(canonical)) {
        throw new InvalidPathException("Invalid path: " + path);
      }
      // A new control point is returned on each call, but it holds only the path, so all instances
      // for the same path share the same pool through poolsByPath.
      return new ControlPointForPath(canonical);
    }

    @Override
    public Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancerStrategy, String path) {
      // Null when find yields no pool for this path.
      BindingPool<C, R> pool = poolsByPath.find(path);
      if (pool == null) {
        return null;
      }
      return pool.getBinding(loadBalancerStrategy);
    }

    @Override
    public Binding<C, R> chooseBinding(String path) {
      BindingPool<C, R> pool = poolsByPath.find(path);
      if (pool == null) {
        return null;
      }
      // Uses the pool's own round-robin strategy.
      return pool.getBinding();
    }

    /**
     * A control point for a single service, targeting the branches of the topic
     * hierarchy.
     */
    private final class ControlPointForPath implements ControlPoint {

      private final String path;

      ControlPointForPath(String path) {
        this.path = path;
      }

      @Override
      public void addToPool(
          ControlGroup group,
          ServiceWiring endpoint,
          ServiceLocator sl) throws ControlBindingException {

        addToPool(group, endpoint, sl, null);
      }

      @Override
      public void addToPool(
          ControlGroup group,
          ServiceWiring endpoint,
          ServiceLocator sl,
          Object context) throws ControlBindingException {

        // The reference is obtained before knowing whether this add will succeed.
        final ServiceReference<C, R> serviceReference = sl.obtainService(serviceDefinition);
        Binding<C, R> binding = new Binding<C, R>() {
          @Override
          public ServiceReference<C, R> getServiceReference() {
            return serviceReference;
          }

          @Override
          public ServiceWiring getEndPoint() {
            return endpoint;
          }

          @Override
          public Object getAttachment() {
            return context;
          }
        };

        // A candidate pool is built before knowing whether one already exists at the path, and the
        // trace log shows it even if it is then discarded.
        TopicBindingPool<C, R> pool = new TopicBindingPool<>(path, serviceDefinition, group, endpoint, binding);
        LOG.trace("created {}", pool);

        // Atomic: exactly one concurrent caller installs the first pool, and the others add to it,
        // which may throw on a group mismatch or duplicate endpoint.
        final BindingPool<C, R> existing = poolsByPath.putIfAbsent(path, pool);

        if (existing != null) {
          existing.addIfAbsent(group, endpoint, binding);
        }
        else {
          // Fires only for the caller that installed the pool, and runs without holding any lock.
          bindingEvents.onFirstBinding(group, path, binding);
        }

        // Runs after each successful add and is skipped when addIfAbsent throws.
        clusterHandlerRoutingRegistry.registerPathScopeHandler(serviceDefinition, path);
      }

      @Override
      public void removeFromPool(ControlGroup group, ServiceWiring endpoint) {

        BindingPool<?, ?> pool = poolsByPath.get(path);
        if (null != pool) {
          pool.removeFromGroup(group, endpoint);
          // Between emptying this pool and removing it, the path may have been given a new pool;
          // the identity check on the remove keeps such a newer pool in place.
          if (pool.size() == 0) {
            // Only remove the pool if it has not been replaced meanwhile
            poolsByPath.remove(path, (topic) -> pool == topic);

            // Deregisters the path handler once its pool has emptied.
            clusterHandlerRoutingRegistry.deregisterPathScopeHandler(serviceDefinition, path);
          }
        }
      }

    }

  }

}
