/*
 * Records which cluster members have registered handlers for certain common services, in two
 * Hazelcast maps keyed by service ID, and answers which peers can serve a related peer service.
 * Global-scope entries hold a set of member UUIDs. Path-scope entries hold a wrapped hierarchy
 * index from paths to sets of UUIDs. Register and deregister calls run entry processors on the
 * common service's key with the local member's UUID. Lookups first translate the peer service into
 * its common service through the static mappings. setHazelcastInstance must be called before any
 * method that reaches the maps, and setLocalClusterMember before any registration. Updates that
 * fail because the local Hazelcast instance is no longer active are logged and skipped.
 */
package com.dortaria.diffusion.clustering.routing;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterGlobalScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandlersForServer;
import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterGlobalScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterPathScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ClusterHandlerRoutingRegistry} backed by Hazelcast.
 * <p>
 * Handler registrations in a peer server, either based on contextual request
 * path, or of a global handler, are held in Hazelcast maps keyed by service
 * ID.
 *
 */
@ThreadSafe
public final class ClusterHandlerRoutingRegistryImpl
        implements ClusterHandlerRoutingRegistry {

    /**
     * Every member that asks its Hazelcast instance for a map with these names gets the same
     * distributed map, so these names form the shared registry.
     */
    public static final String GLOBAL_SCOPE_HANDLER_MAP =
            "df.hz.global_scope_handlers";
    public static final String PATH_SCOPE_HANDLER_MAP =
            "df.hz.path_scope_handlers";

    private static final Logger LOG =
            LoggerFactory.getLogger(ClusterHandlerRoutingRegistryImpl.class);

    /*
     * Used to map cluster peer services to the well-known common services
     * whose registered handlers serve them, for example, cluster peer
     * authentication requests are routed to servers with a registered
     * common authenticator.
     */
    private static final Map<
            ServiceDefinition<?, ?>,
            ServiceDefinition<?, ?>> GLOBAL_SERVICE_MAPPINGS;
    static {
        final Map<
                ServiceDefinition<?, ?>,
                ServiceDefinition<?, ?>> globalScopeServiceMappings =
                        new HashMap<>();

        // The key is the service a peer requests and the value is the common service whose
        // registrations are recorded. Registration and deregistration test the values, and lookups
        // use the keys.
        globalScopeServiceMappings.put(
                ServerServices.PEER_AUTHENTICATOR, CommonServices.AUTHENTICATOR
        );

        GLOBAL_SERVICE_MAPPINGS =
                Collections.unmodifiableMap(globalScopeServiceMappings);
    }

    /**
     * Path-scoped counterpart of the global mappings. A peer's missing-topic request is answered
     * from members that registered a missing-topic handler for the path. A messaging send is
     * answered from members that registered a client message receiver.
     */
    private static final Map<
            ServiceDefinition<?, ?>,
            ServiceDefinition<?, ?>> PATH_SERVICE_MAPPINGS;
    static {
        final Map<
                ServiceDefinition<?, ?>,
                ServiceDefinition<?, ?>> pathScopeServiceMappings =
                        new HashMap<>();

        pathScopeServiceMappings.put(
                ServerServices.PEER_HANDLE_MISSING_TOPIC,
                CommonServices.MISSING_TOPIC
        );

        pathScopeServiceMappings.put(
                CommonServices.MESSAGING_SEND,
                CommonServices.MESSAGING_RECEIVER_CLIENT
        );

        PATH_SERVICE_MAPPINGS =
                Collections.unmodifiableMap(pathScopeServiceMappings);
    }

    /**
     * These fields are volatile because the setters assign them after construction, and the values
     * must be visible to any thread that later calls the registry methods.
     */
    private volatile IMap<Integer, Set<String>> serverHandlerMap;
    private volatile IMap<Integer, StringSetHierarchyIndexWrapper> topicHandlerMap;
    private volatile ClusterMember localMember;

    /**
     * Sets the Hazelcast instance providing the handler maps.
     *
     * @param hazelcast The Hazelcast instance.
     */
    public void setHazelcastInstance(HazelcastInstance hazelcast) {
        serverHandlerMap = hazelcast.getMap(GLOBAL_SCOPE_HANDLER_MAP);
        topicHandlerMap = hazelcast.getMap(PATH_SCOPE_HANDLER_MAP);
    }

    /**
     * Sets the local cluster member.
     *
     * @param member The local cluster member.
     */
    public void setLocalClusterMember(ClusterMember member) {
        this.localMember = member;
    }

    @Override
    public void registerGlobalScopeHandler(
            ServiceDefinition<?, ?> serviceDefinition) {

        // Only common services that appear as a mapping value are recorded. For example,
        // registering CommonServices.AUTHENTICATOR adds this member's UUID under that service's
        // ID, while any other definition, including PEER_AUTHENTICATOR itself, is silently
        // ignored.
        if (GLOBAL_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            runToleratingClusterShutdown("register global scope handler", () ->
                serverHandlerMap.executeOnKey(
                        serviceDefinition.getID(),
                        new RegisterGlobalScopeHandler(localMember.getUuid()))
                );
        }
    }

    @Override
    public void deregisterGlobalScopeHandler(
            ServiceDefinition<?, ?> serviceDefinition) {

        // This uses the same value test as registration, so deregistering an unmapped service
        // writes nothing.
        if (GLOBAL_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            runToleratingClusterShutdown("deregister global scope handler", () ->
                serverHandlerMap.executeOnKey(
                        serviceDefinition.getID(),
                        new DeregisterGlobalScopeHandler(localMember.getUuid()))
                );
        }
    }

    @Override
    public Set<String> getPeersWithRegisteredGlobalScopeHandler(
            ServiceDefinition<?, ?> serviceDefinition) {
        // Translates the requested peer service to its common service. The result is null when
        // there is no mapping, and also when no entry exists under that common service's ID.
        final ServiceDefinition<?, ?> serviceDefinitionToUse =
                GLOBAL_SERVICE_MAPPINGS.get(serviceDefinition);

        return serviceDefinitionToUse == null
                ? null
                : serverHandlerMap.get(serviceDefinitionToUse.getID());
    }

    @Override
    public void registerPathScopeHandler(
            ServiceDefinition<?, ?> serviceDefinition, String path) {

        // The path and this member's UUID go to the processor, which updates the hierarchy index
        // stored under the common service's ID.
        if (PATH_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            runToleratingClusterShutdown("register path scope handler", () ->
                topicHandlerMap.executeOnKey(
                        serviceDefinition.getID(),
                        new RegisterPathScopeHandler(path, localMember.getUuid()))
                );
        }
    }

    @Override
    public void deregisterPathScopeHandler(
            ServiceDefinition<?, ?> serviceDefinition, String path) {

        if (PATH_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            runToleratingClusterShutdown("deregister path scope handler", () ->
                topicHandlerMap.executeOnKey(
                        serviceDefinition.getID(),
                        new DeregisterPathScopeHandler(path, localMember.getUuid()))
                    );
        }
    }

    @Override
    public Set<String> getPeersWithRegisteredPathScopeHandler(
            ServiceDefinition<?, ?> serviceDefinition, String path) {

        // The result is null in three cases: the service has no mapping, no index is stored for
        // the mapped ID, or the wrapper holds no index. Otherwise the result is whatever the
        // index's find returns for the path.
        final ServiceDefinition<?, ?> serviceDefinitionToUse =
                PATH_SERVICE_MAPPINGS.get(serviceDefinition);
        if (serviceDefinitionToUse == null) {
            return null;
        }

        final StringSetHierarchyIndexWrapper hazelcastIndex =
                topicHandlerMap.get(serviceDefinitionToUse.getID());
        if (hazelcastIndex == null) {
            return null;
        }

        final HierarchyIndex<Set<String>> ancestor = hazelcastIndex.getHierarchyIndex();
        return ancestor == null ? null : ancestor.find(path);
    }

    @Override
    public void removeServer(String uuid) {
        // The UUID is removed from every entry of both maps, not just this member's own
        // registrations. Each map is cleaned in its own guarded call, so if the instance is
        // shutting down during the first call, the second is still attempted.
        runToleratingClusterShutdown("remove server global scope handlers", () ->
            serverHandlerMap.executeOnEntries(
                    new DeregisterGlobalScopeHandler(uuid))
            );

        runToleratingClusterShutdown("remove server path scope handlers", () ->
            topicHandlerMap.executeOnEntries(
                    new DeregisterPathScopeHandlersForServer(uuid))
            );
    }

    /**
     * Only HazelcastInstanceNotActiveException is swallowed, and any other runtime failure reaches
     * the caller. The operation text appears only in the debug log.
     */
    private void runToleratingClusterShutdown(String operation, Runnable clusterUpdate) {
        try {
            clusterUpdate.run();
        }
        catch (HazelcastInstanceNotActiveException e) {
            // The local Hazelcast instance is no longer active
            LOG.debug("Skipping {} because the server is shutting down", operation, e);
        }
    }

}
