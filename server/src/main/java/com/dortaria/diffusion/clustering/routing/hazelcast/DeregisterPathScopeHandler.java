/*
 * Removes one server id from the set held for one path inside a map entry's hierarchy index, and
 * records a backup processor carrying the resulting wrapper so backup replicas can take the new
 * value as is. process reads the entry, edits the index through compute, and only when the path
 * had a set does it wrap the index, store it with setValue and fill backup; Hazelcast asks
 * getBackupProcessor for that processor after process has run. Equality and hashing use only the
 * path and the server id.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A processor for deregistering a server from a path.
 *
 */
@ThreadSafe
public final class DeregisterPathScopeHandler
    implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = 484069906220523649L;

    private final String path;
    private final String serverUuid;
    /**
     * Stays null until process changes an entry, so a missing entry or a path with no set yields
     * no backup processor.
     */
    private EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> backup;

    /**
     * Constructor.
     *
     * @param path path to remove
     * @param serverUuid id to remove
     */
    public DeregisterPathScopeHandler(String path, String serverUuid) {
        this.path = path;
        this.serverUuid = serverUuid;
    }

    /**
     * Process method
     *
     * @param entry the entry to be processed
     * @return processing result
     */
    @Override
    public Void process(Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        StringSetHierarchyIndexWrapper value = entry.getValue();

        // A missing entry has nothing to deregister; the entry is not written and backup stays
        // null.
        if (value == null) {
            return null;
        }

        HierarchyIndex<Set<String>> index = value.getHierarchyIndex();

        // A one-element array lets the lambda, which may only capture effectively final locals,
        // report whether the path had a set at all.
        final boolean[] mutated = new boolean[1];

        index.compute(path, v -> {
            if (v != null) {
                mutated[0] = true;
                v.remove(serverUuid);

                // Keeps a set that still names other servers; for example {s1, s2} minus s2
                // returns {s1}, while {s2} minus s2 falls through to return null.
                if (!v.isEmpty()) {
                    return v;
                }
            }

            return null;
        });

        if (mutated[0]) {
            // A new wrapper is stored because Hazelcast keeps a processed value only when it is
            // passed to setValue; changes made inside the index alone would not be written back.
            StringSetHierarchyIndexWrapper update = new StringSetHierarchyIndexWrapper(index);
            entry.setValue(update);
            backup = new PathHandlerBackupProcessor(update);
        }

        return null;
    }

    public String getPath() {
        return path;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    /**
     * The backup entry processor.
     *
     * @return null if the processor has not been applied yet; otherwise
     * a processor to replicate applied mutation
     */
    @Override
    public EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> getBackupProcessor() {
        return backup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeregisterPathScopeHandler that = (DeregisterPathScopeHandler) o;
        return Objects.equals(path, that.path) && Objects.equals(serverUuid, that.serverUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, serverUuid);
    }

    @Override
    public String toString() {
        return DeregisterPathScopeHandler.class.getSimpleName() +
            "{" +
            "path='" + path + '\'' +
            ", serverUuid='" + serverUuid + '\'' +
            '}';
    }
}
