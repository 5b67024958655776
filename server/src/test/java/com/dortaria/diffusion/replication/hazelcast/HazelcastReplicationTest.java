/*
 * Starts one Hazelcast member for the whole class, with two server serialisers bound to fixed type
 * identifiers. It then checks two things against that member: that a range query processor comes
 * back equal after serialisation, and that a cluster handler routing registry stores, finds and
 * drops handler registrations in it. The member is created before any test and shut down after all
 * of them. roundTrip goes through the member's own serialisation service and asserts that the type
 * identifier written into the serialised data is the one given when the serialiser was registered.
 */
package com.dortaria.diffusion.replication.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.StringSetHierarchyIndexWrapperSerialiser;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.HazelcastSerialiserAdapter;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessor;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessorSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.PointType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.SerializationService;
import com.hazelcast.spi.impl.SerializationServiceSupport;

import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A single Hazelcast member on the loopback interface, with the server's serialisers registered by
 * type identifier: a value with nested structure through its serialisation, and handler
 * registrations (serialised hierarchy indexes) held in its maps.
 */
class HazelcastReplicationTest {

    /**
     * Shared by every test; set by startMember and shut down by stopMember, so roundTrip and the
     * registry test need startMember to have run first.
     */
    private static HazelcastInstance hazelcast;

    @BeforeAll
    static void startMember() {
        // The cluster name includes System.nanoTime, so this member will not join a Hazelcast
        // member started elsewhere under another name. The shutdown hook is turned off, so only
        // stopMember ends the member, and logging goes through SLF4J.
        final Config config = new Config()
            .setClusterName("replication-test-" + System.nanoTime())
            .setProperty("hazelcast.phone.home.enabled", "false")
            .setProperty("hazelcast.shutdownhook.enabled", "false")
            .setProperty("hazelcast.logging.type", "slf4j");
        // The registry test expects the peer set {"server-1"}, which matches this attribute value;
        // changing one means changing the assertions that use the other.
        config.getMemberAttributeConfig().setAttribute("diffusion.id", "server-1");
        // Binds the member to the loopback interface only.
        config.getNetworkConfig().setPort(0).getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        final JoinConfig join = config.getNetworkConfig().getJoin();
        // Multicast and auto-detection are both off and no other join method is configured, so the
        // member stays a cluster of one.
        join.getMulticastConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        // Type identifiers 46 and 50 go into each serialised value; callers of roundTrip must pass
        // the same identifier, as queryProcessorSurvivesARoundTrip does with 50.
        config.getSerializationConfig()
            .addSerializerConfig(serialiser(46, StringSetHierarchyIndexWrapper.class,
                new StringSetHierarchyIndexWrapperSerialiser()))
            .addSerializerConfig(serialiser(50, RangeQueryProcessor.class, new RangeQueryProcessorSerialiser()));
        // Returns a started member, so the tests can use the instance at once.
        hazelcast = Hazelcast.newHazelcastInstance(config);
    }

    @AfterAll
    static void stopMember() {
        // Stops the member and releases its threads and socket once every test has run.
        hazelcast.shutdown();
    }

    @Test
    void queryProcessorSurvivesARoundTrip() {
        // Both ranges together use four different point types, so the serialiser has to encode
        // each type and value separately and not just the first one; the long 100 is carried
        // through as well.
        final RangeQueryParameters parameters = new RangeQueryParameters(
            QueryType.LATEST_EDITS,
            new Range(new Point(PointType.ABSOLUTE_TIME, 1234L), new Point(PointType.PREVIOUS_COUNT, 10L)),
            new Range(new Point(PointType.ABSOLUTE_SEQUENCE, 5L), new Point(PointType.NEXT_TIME, 60000L)),
            100L);
        // roundTrip fails here if the data is not tagged 50, before any field is compared.
        final RangeQueryProcessor query = roundTrip(new RangeQueryProcessor("x/y", parameters), 50);
        assertEquals("x/y", query.getPath());
        // This relies on RangeQueryParameters comparing by value, since the deserialised object is
        // a different instance.
        assertEquals(parameters, query.getParameters());
    }

    @Test
    void handlersAreFoundByServiceAndPathUntilTheirServerIsRemoved() {
        // The registry needs the Hazelcast instance and the local member before anything is
        // registered, because registrations are stored in the member's maps.
        final ClusterHandlerRoutingRegistryImpl registry = new ClusterHandlerRoutingRegistryImpl();
        registry.setHazelcastInstance(hazelcast);
        registry.setLocalClusterMember(new HazelcastClusterMember(hazelcast));

        // Registered under the client service AUTHENTICATOR but looked up below by the peer
        // service PEER_AUTHENTICATOR, so the registry maps one service to the other.
        registry.registerGlobalScopeHandler(CommonServices.AUTHENTICATOR);
        // The handler on "a/b" is later found for "a/b/c" but not for the parent "a", so a
        // path-scope handler covers its path and the paths below it.
        registry.registerPathScopeHandler(CommonServices.MISSING_TOPIC, "a/b");
        registry.registerPathScopeHandler(CommonServices.MISSING_TOPIC, "x");
        // A service that no peer service maps to is not recorded.
        registry.registerPathScopeHandler(CommonServices.MESSAGING_SEND, "a");

        assertEquals(Set.of("server-1"),
            registry.getPeersWithRegisteredGlobalScopeHandler(ServerServices.PEER_AUTHENTICATOR));
        assertEquals(Set.of("server-1"),
            registry.getPeersWithRegisteredPathScopeHandler(ServerServices.PEER_HANDLE_MISSING_TOPIC, "a/b/c"));
        assertNull(registry.getPeersWithRegisteredPathScopeHandler(ServerServices.PEER_HANDLE_MISSING_TOPIC, "a"));
        // An unmapped service gives null, not an empty set.
        assertNull(registry.getPeersWithRegisteredPathScopeHandler(CommonServices.MESSAGING_SEND, "a"));

        // After this only "x" is left registered, so "a/b/c" no longer finds a handler.
        registry.deregisterPathScopeHandler(CommonServices.MISSING_TOPIC, "a/b");
        assertNull(registry.getPeersWithRegisteredPathScopeHandler(ServerServices.PEER_HANDLE_MISSING_TOPIC, "a/b/c"));

        // Removing the server drops all of its registrations. The global query then gives an empty
        // set, while the path query gives null.
        registry.removeServer("server-1");
        assertEquals(Set.of(), registry.getPeersWithRegisteredGlobalScopeHandler(ServerServices.PEER_AUTHENTICATOR));
        assertNull(registry.getPeersWithRegisteredPathScopeHandler(ServerServices.PEER_HANDLE_MISSING_TOPIC, "x"));
    }

    /**
     * Casts the instance to SerializationServiceSupport to reach the internal serialisation
     * service. It serialises the value, checks the type tag and deserialises. The result is cast
     * unchecked to T.
     */
    private static <T> T roundTrip(T value, int typeId) {
        final SerializationService serialisation = ((SerializationServiceSupport) hazelcast).getSerializationService();
        final Data data = serialisation.toData(value);
        assertEquals(typeId, data.getType());
        return serialisation.toObject(data);
    }

    /**
     * The adapter carries the type identifier and delegates to the server's Serialiser, and the
     * config binds the adapter to exact instances of the given class.
     */
    private static <T> SerializerConfig serialiser(int typeId, Class<T> type, Serialiser<T> serialiser) {
        return new SerializerConfig()
            .setTypeClass(type)
            .setImplementation(new HazelcastSerialiserAdapter<>(typeId, serialiser));
    }
}
