/*
 * Sets up the distributed map of path handler sets so that, after a split brain heals, both sides'
 * entries are merged instead of one side replacing the other. configureNode gives configureMap a
 * callback for the map name df.hz.path_scope_handlers. The callback installs the nested merge
 * policy by class name and, unless a system property turns it off, a near cache. The policy unions
 * handler sets path by path and stores no state of its own.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MergePolicyConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;
import com.hazelcast.spi.properties.ClusterProperty;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Configurator for the path handler map.
 */
@Immutable
public final class PathHandlerMapConfigurator implements HazelcastConfigurator {

    /**
     * Shared builder. Each merge builds a fresh index that only that call touches, so the index is
     * built without thread safety.
     */
    private final static HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
        new HierarchyIndexBuilder<Set<String>>().withThreadSafety(false);

    /**
     * Near caching stays on unless the system property diffusion.clustering.disable_near_cache is
     * set to true.
     */
    private final static boolean DISABLE_NEAR_CACHING =
        Boolean.getBoolean("diffusion.clustering.disable_near_cache");

    @Override
    public void configureNode(Config config) {

        configureMap(
            config,
            "df.hz.path_scope_handlers",
            mapConfig -> {

                // This setting applies to the whole Config, not just this map, and is set only
                // when the callback runs.
                config.setProperty(ClusterProperty.CACHE_INVALIDATION_MESSAGE_BATCH_ENABLED.getName(), "false");

                final MergePolicyConfig mpc = new MergePolicyConfig()
                    .setPolicy(PathHandlerMapMergePolicy.class.getName());
                // The policy is named by class, so Hazelcast creates its own instance instead of
                // receiving one from here.
                mapConfig.setMergePolicyConfig(mpc);

                if (!DISABLE_NEAR_CACHING) {
                    // OBJECT format keeps deserialized values in the near cache, and invalidation
                    // on change drops a cached entry when the map entry is updated. Reading backup
                    // data lets a member answer reads from its backup copies.
                    final NearCacheConfig ncc = new NearCacheConfig()
                        .setInMemoryFormat(InMemoryFormat.OBJECT)
                        .setInvalidateOnChange(true);
                    mapConfig.setNearCacheConfig(ncc);
                    mapConfig.setReadBackupData(true);
                }
            }
        );
    }

    /**
     * This policy merges the hierarchy indexes of the merging and existing map entries. For each path,
     * the resulting handler set is the union of the sets from both entries.
     */
    static class PathHandlerMapMergePolicy
        implements SplitBrainMergePolicy<StringSetHierarchyIndexWrapper, MergingValue<StringSetHierarchyIndexWrapper>,
            StringSetHierarchyIndexWrapper> {

        /**
         * Existing entries are copied in first, then merging entries are added, with the handler
         * sets of shared paths joined. For example, existing {/a: {h1}} and merging {/a: {h2}, /b:
         * {h3}} give {/a: {h1, h2}, /b: {h3}}. When neither side holds a value, the result wraps
         * an empty index.
         */
        @Override
        public StringSetHierarchyIndexWrapper merge(
            MergingValue<StringSetHierarchyIndexWrapper> mergingValue,
            MergingValue<StringSetHierarchyIndexWrapper> existingValue) {
            if (existingValue == null) {
                // With no existing entry, the merging value is used unchanged.
                return mergingValue.getValue();
            }
            final StringSetHierarchyIndexWrapper mv = mergingValue.getValue();
            final StringSetHierarchyIndexWrapper ev = existingValue.getValue();
            // Entries from both the existing and merging values are combined into a completely new index.
            final HierarchyIndex<Set<String>> update = HIERARCHY_INDEX_BUILDER.build();
            if (ev != null) {
                ev.getHierarchyIndex().forEach(update::putIfAbsent);
            }
            if (mv != null) {
                mv.getHierarchyIndex().forEach((key, value) -> {
                    final Set set = update.compute(key, oldVal -> {
                        if (oldVal == null) {
                            // The merging set itself is stored, not a copy.
                            return value;
                        } else {
                            // A new set is built, so neither input set is changed.
                            final Set<String> ret = new HashSet<>();
                            ret.addAll(oldVal);
                            ret.addAll(value);
                            return ret;
                        }
                    });
                });
            }
            return new StringSetHierarchyIndexWrapper(update);
        }

        @Override
        public void writeData(ObjectDataOutput out) {
            // Nothing to write
        }

        @Override
        public void readData(ObjectDataInput in) {
            // Nothing to read
        }
    }
}
