/*
 * Persists a topic metric collector as its topic selector, group-by-type and group-by-view flags,
 * path prefix part count, Prometheus export flag and maximum group count; its name is carried in
 * the serialised object. read restores these into a private immutable Collector value, consuming
 * fields in write order.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Persists topic metric collectors.
 */
@Immutable
public final class TopicMetricCollectorPersistenceSerialiser
    extends AbstractPersistenceSerialiser<Metrics.TopicMetricCollector> {

    /**
     * Constructor.
     */
    public TopicMetricCollectorPersistenceSerialiser() {
        super(SerialisedKey.Type.TOPIC_METRIC_COLLECTOR);
    }

    @Override
    String nameOf(Metrics.TopicMetricCollector collector) {
        return collector.getName();
    }

    @Override
    void write(OutputStream out, Metrics.TopicMetricCollector collector) throws IOException {
        EncodedDataCodec.writeString(out, collector.getTopicSelector());
        // Each flag and number follows the selector in a fixed order that read's constructor
        // arguments mirror one for one.
        EncodedDataCodec.writeBoolean(out, collector.groupsByTopicType());
        EncodedDataCodec.writeBoolean(out, collector.groupsByTopicView());
        EncodedDataCodec.writeInt32(out, collector.groupByPathPrefixParts());
        EncodedDataCodec.writeBoolean(out, collector.exportsToPrometheus());
        EncodedDataCodec.writeInt32(out, collector.maximumGroups());
    }

    @Override
    Metrics.TopicMetricCollector read(InputStream in, SerialisedObject serialised) throws IOException {
        // Arguments are evaluated left to right, so each read takes the next field: selector, type
        // flag, view flag, prefix parts, export flag, maximum groups. Swapping two arguments of
        // the same type would still compile but would misread the stream.
        return new Collector(
            serialised.getName(),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readBoolean(in),
            EncodedDataCodec.readBoolean(in),
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readBoolean(in),
            EncodedDataCodec.readInt32(in));
    }

    @Immutable
    private static final class Collector implements Metrics.TopicMetricCollector {
        private final String name;
        private final String topicSelector;
        private final boolean groupsByTopicType;
        private final boolean groupsByTopicView;
        private final int groupByPathPrefixParts;
        private final boolean exportsToPrometheus;
        private final int maximumGroups;

        Collector(
            String name,
            String topicSelector,
            boolean groupsByTopicType,
            boolean groupsByTopicView,
            int groupByPathPrefixParts,
            boolean exportsToPrometheus,
            int maximumGroups) {
            this.name = name;
            this.topicSelector = topicSelector;
            this.groupsByTopicType = groupsByTopicType;
            this.groupsByTopicView = groupsByTopicView;
            this.groupByPathPrefixParts = groupByPathPrefixParts;
            this.exportsToPrometheus = exportsToPrometheus;
            this.maximumGroups = maximumGroups;
        }

        @Override
        public int maximumGroups() {
            return maximumGroups;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getTopicSelector() {
            return topicSelector;
        }

        @Override
        public boolean groupsByTopicType() {
            return groupsByTopicType;
        }

        @Override
        public boolean groupsByTopicView() {
            return groupsByTopicView;
        }

        @Override
        public int groupByPathPrefixParts() {
            return groupByPathPrefixParts;
        }

        @Override
        public boolean exportsToPrometheus() {
            return exportsToPrometheus;
        }

        @Override
        public boolean equals(Object o) {
            // Only another Collector can be equal; other implementations of the interface never
            // are, even when they hold the same values.
            if (!(o instanceof Collector)) {
                return false;
            }
            final Collector other = (Collector) o;
            // Equality needs every field to match, including the export flag and maximum groups.
            return name.equals(other.name) && topicSelector.equals(other.topicSelector) &&
                groupsByTopicType == other.groupsByTopicType && groupsByTopicView == other.groupsByTopicView &&
                groupByPathPrefixParts == other.groupByPathPrefixParts &&
                exportsToPrometheus == other.exportsToPrometheus && maximumGroups == other.maximumGroups;
        }

        @Override
        public int hashCode() {
            // Hashes five of the seven fields. Equal collectors share those five, so hashes stay
            // consistent with equals, while collectors differing only in export flag or maximum
            // groups get the same hash.
            return Objects.hash(name, topicSelector, groupsByTopicType, groupsByTopicView, groupByPathPrefixParts);
        }

        @Override
        public String toString() {
            // Shows only name and selector; for example, name "c" and selector "a" give
            // TopicMetricCollector[c, a].
            return "TopicMetricCollector[" + name + ", " + topicSelector + "]";
        }
    }
}
