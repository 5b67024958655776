/*
 * Configures the Hazelcast map "df.hz.global_scope_handlers", whose values are sets of strings.
 * After a split brain heals, a merge policy combines the sets from both sides into one. Unless a
 * system property disables it, the map also gets an object-format near cache that is invalidated
 * on change. configureNode goes through the interface's configureMap, so any settings the loaded
 * XML gave this map name are kept as the base.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MergePolicyConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Configure Hazelcast for global handlers. The map holds a set of strings
 * for each key.
 */
@Immutable
public final class GlobalHandlerMapConfigurator implements HazelcastConfigurator {
    /**
     * Boolean.getBoolean is true only when the property is exactly "true", ignoring case. It is
     * read once at class load.
     */
    private static final boolean DISABLE_NEAR_CACHING = Boolean.getBoolean("diffusion.clustering.disable_near_cache");

    @Override
    public void configureNode(final Config config) {
        // The policy is given by class name, so Hazelcast creates its own instance of the nested
        // class.
        final MergePolicyConfig mpc = new MergePolicyConfig().setPolicy(GlobalHandlerMapMergePolicy.class.getName());

        configureMap(config, "df.hz.global_scope_handlers", mapConfig -> {
            mapConfig.setMergePolicyConfig(mpc);
            if (!DISABLE_NEAR_CACHING) {
                final NearCacheConfig ncc = new NearCacheConfig()
                    .setInMemoryFormat(InMemoryFormat.OBJECT)
                    .setInvalidateOnChange(true);
                mapConfig.setNearCacheConfig(ncc);
                // Only set when near caching is on, so both settings are toggled together by the
                // same property.
                mapConfig.setReadBackupData(true);
            }
        });
    }

    /**
     * Merge policy instance. Simply aggregates values from either partition.
     * Hazelcast requires the merge policy to be serializable.
     */
    /* package */ static class GlobalHandlerMapMergePolicy implements
        SplitBrainMergePolicy<Set<String>, MergingValue<Set<String>>, Set<String>> {

        /**
         * Aggregate entries from the merging value into the existing value.
         */
        @Override
        public Set<String> merge(
            MergingValue<Set<String>> mergingValue,
            MergingValue<Set<String>> existingValue) {
            // A null existing value means the key exists only on the merging side, so its set is
            // adopted unchanged.
            if (existingValue == null) {
                return mergingValue.getValue();
            }
            final Set<String> existingSet = existingValue.getValue();
            final Set<String> mergingSet = mergingValue.getValue();
            // The capacity assumes no overlap. Duplicates collapse, so {a,b} merged with {b,c}
            // gives {a,b,c}.
            final Set<String> ret = new HashSet<>(existingSet.size() + mergingSet.size());
            ret.addAll(existingSet);
            ret.addAll(mergingSet);
            return ret;
        }

        /**
         * The policy holds no state, so serialization writes nothing.
         */
        @Override
        public void writeData(ObjectDataOutput objectDataOutput) {
        }

        /**
         * Nothing is written, so nothing needs to be read back.
         */
        @Override
        public void readData(ObjectDataInput objectDataInput) {
        }
    }
}
