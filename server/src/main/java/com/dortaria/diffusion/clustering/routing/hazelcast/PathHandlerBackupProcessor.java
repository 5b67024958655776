/*
 * Carries an already computed path index wrapper and writes it over the entry on a backup replica,
 * so the replica ends with the same value the primary processor produced instead of repeating its
 * logic. The register and deregister path processors create one after each change and return it
 * from getBackupProcessor.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A backup processor that replaces the path handler index.
 *
 */
@Immutable
public class PathHandlerBackupProcessor implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = -3385404056263782270L;

    private final transient StringSetHierarchyIndexWrapper stringSetHierarchyIndex;

    /**
     * Constructor.
     *
     * @param stringSetHierarchyIndex the new index to use
     */
    public PathHandlerBackupProcessor(StringSetHierarchyIndexWrapper stringSetHierarchyIndex) {
        this.stringSetHierarchyIndex = stringSetHierarchyIndex;
    }

    /**
     * Process method.
     *
     * @param entry the entry to be processed
     * @return processing result
     */
    @Override
    public Void process(Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        // Replaces whatever the replica holds, including null, so the outcome does not depend on
        // the replica's earlier state.
        entry.setValue(stringSetHierarchyIndex);
        return null;
    }

    public StringSetHierarchyIndexWrapper getStringSetHierarchyIndex() {
        return stringSetHierarchyIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PathHandlerBackupProcessor that = (PathHandlerBackupProcessor) o;
        // Compares by the wrapper's content, which in turn compares its index as a path-to-set
        // map.
        return Objects.equals(stringSetHierarchyIndex, that.stringSetHierarchyIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringSetHierarchyIndex);
    }

    @Override
    public String toString() {
        return "TopicHandlerBackupProcessor{"
            + "stringSetHierarchyIndex=" + stringSetHierarchyIndex + '}';
    }
}
