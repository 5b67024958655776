package com.dortaria.diffusion.replication.hazelcast.serialisers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.clustering.routing.hazelcast.PathHandlerBackupProcessor;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.PathHandlerBackupProcessorSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.StringSetHierarchyIndexWrapperSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessor;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessorSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGenerationSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.PointType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.hazelcast.config.SerializationConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.SerializationService;
import com.hazelcast.internal.serialization.impl.DefaultSerializationServiceBuilder;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Values with nested structure through Hazelcast's serialisation, with the serialisers adapted
 * and registered by type identifier as the server configures them.
 */
class HazelcastSerialisersTest {

    private final SerializationService serialisation = new DefaultSerializationServiceBuilder()
        .setConfig(new SerializationConfig()
            .addSerializerConfig(config(24, PartitionGeneration.class, new PartitionGenerationSerialiser()))
            .addSerializerConfig(config(46, PathHandlerBackupProcessor.class,
                new PathHandlerBackupProcessorSerialiser(new StringSetHierarchyIndexWrapperSerialiser())))
            .addSerializerConfig(config(50, RangeQueryProcessor.class, new RangeQueryProcessorSerialiser())))
        .build();

    @Test
    void valuesSurviveARoundTrip() {
        final PartitionGeneration generation = new PartitionGeneration(7, 3, true);
        assertEquals(generation, roundTrip(generation, 24));

        final HierarchyIndex<Set<String>> handlers = new HierarchyIndexBuilder<Set<String>>()
            .withThreadSafety(false).build();
        handlers.putIfAbsent("a", Set.of("server1"));
        handlers.putIfAbsent("a/b/c", Set.of("server1", "server2"));
        final PathHandlerBackupProcessor backup =
            new PathHandlerBackupProcessor(new StringSetHierarchyIndexWrapper(handlers));
        assertEquals(backup, roundTrip(backup, 46));

        final RangeQueryParameters parameters = new RangeQueryParameters(
            QueryType.LATEST_EDITS,
            new Range(new Point(PointType.ABSOLUTE_TIME, 1234L), new Point(PointType.PREVIOUS_COUNT, 10L)),
            new Range(new Point(PointType.ABSOLUTE_SEQUENCE, 5L), new Point(PointType.NEXT_TIME, 60000L)),
            100L);
        final RangeQueryProcessor query = roundTrip(new RangeQueryProcessor("x/y", parameters), 50);
        assertEquals("x/y", query.getPath());
        assertEquals(parameters, query.getParameters());
    }

    private <T> T roundTrip(T value, int typeId) {
        final Data data = serialisation.toData(value);
        assertEquals(typeId, data.getType());
        return serialisation.toObject(data);
    }

    private static <T> SerializerConfig config(
        int typeId, Class<T> type, Serialiser<T> serialiser) {
        return new SerializerConfig()
            .setTypeClass(type)
            .setImplementation(new HazelcastSerialiserAdapter<>(typeId, serialiser));
    }
}
