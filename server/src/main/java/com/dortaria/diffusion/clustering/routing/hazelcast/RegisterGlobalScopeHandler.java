package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A processor for registering a handler.
 *
 */
@ThreadSafe
public final class RegisterGlobalScopeHandler
    implements EntryProcessor<Integer, Set<String>, Void> {

    private static final long serialVersionUID = -2096552628964152181L;

    private final String theServerUuid;
    /**
     * Set only by process, so it stays null until the processor has run on an entry.
     */
    private EntryProcessor<Integer, Set<String>, Void> backup;

    /**
     * Constructor.
     *
     * @param serverUuid handler id
     */
    public RegisterGlobalScopeHandler(String serverUuid) {
        theServerUuid = serverUuid;
    }

    /**
     * Process method.
     *
     * @param entry the entry to be processed
     * @return processing result
     */
    @Override
    public Void process(Map.Entry<Integer, Set<String>> entry) {
        Set<String> value = entry.getValue();
        // A missing entry starts as an empty set, so the first registration creates the entry.
        final Set<String> update = value == null ? new HashSet<>() : value;
        // Registering a server already present leaves the set unchanged, but the entry is still
        // rewritten and a backup still created.
        update.add(theServerUuid);

        entry.setValue(update);

        // The backup carries the whole resulting set, not the addition, so a backup ends with the
        // same contents as the primary.
        backup = new GlobalHandlerBackupProcessor(update);
        return null;
    }

    /**
     * The backup entry processor.
     *
     * @return null if the processor has not been applied yet; otherwise
     * a processor that replicates applied mutation
     */
    @Override
    public EntryProcessor<Integer, Set<String>, Void> getBackupProcessor() {
        return backup;
    }

    public String getServerUuid() {
        return theServerUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RegisterGlobalScopeHandler that = (RegisterGlobalScopeHandler) o;
        return Objects.equals(theServerUuid, that.theServerUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServerUuid);
    }

    @Override
    public String toString() {
        return "RegisterGlobalScopeHandlerProcessor" +
            "{" +
            "theServerUuid='" + theServerUuid + '\'' +
            '}';
    }

}
