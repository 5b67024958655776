/*
 * Adds one server id to the set held for one path in a map entry's hierarchy index, creating the
 * index and the set when they are absent. process gets or builds the index, gets or makes the
 * path's set, adds the id, then stores a new wrapper and keeps a backup processor holding that
 * same wrapper for Hazelcast to fetch after process. Registering the same server twice leaves the
 * set's contents unchanged, but the entry is still written and a backup is still made.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A processor for registering a server for a path.
 *
 */
@ThreadSafe
public final class RegisterPathScopeHandler implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = 2543912034154346652L;

    /**
     * Shared builder, used only to make an empty index when the entry has no value yet.
     */
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
        new HierarchyIndexBuilder<Set<String>>()
            .withHashIndex(false)
            .withThreadSafety(false);

    private final String path;
    private final String serverUuid;
    private EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> backup;

    /**
     * Constructor.
     *
     * @param path path to use the server with
     * @param serverUuid handler id
     */
    public RegisterPathScopeHandler(String path, String serverUuid) {
        this.path = path;
        this.serverUuid = serverUuid;
    }

    /**
     * Process method.
     *
     * @param entry the entry to be processed
     * @return processing result
     */
    @Override
    public Void process(Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        StringSetHierarchyIndexWrapper wrapper = entry.getValue();

        // A null entry value means nothing has been registered in this entry yet, so an empty
        // index is started.
        HierarchyIndex<Set<String>> value = wrapper == null ? HIERARCHY_INDEX_BUILDER.build() : wrapper.getHierarchyIndex();

        // Returning the existing set keeps the other servers on the path; a new HashSet is made
        // only for a path with no set yet. Example: an empty entry, path a/b and server s1 end as
        // an index mapping a/b to {s1}.
        Set<String> servers = value.compute(path, v -> v != null ? v : new HashSet<>());

        servers.add(serverUuid);

        StringSetHierarchyIndexWrapper update = new StringSetHierarchyIndexWrapper(value);

        // setValue is what makes Hazelcast keep the change, since editing the index alone is not
        // written back.
        entry.setValue(update);

        backup = new PathHandlerBackupProcessor(update);
        return null;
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

    public String getPath() {
        return path;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Equality ignores backup, so two processors for the same path and server compare equal
        // both before and after process.
        RegisterPathScopeHandler that = (RegisterPathScopeHandler) o;
        return Objects.equals(path, that.path) && Objects.equals(serverUuid, that.serverUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, serverUuid);
    }

    @Override
    public String toString() {
        return "RegisterPathScopeHandler" +
            "{" +
            "path='" + path + '\'' +
            ", serverUuid='" + serverUuid + '\'' +
            '}';
    }
}
