package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A processor for deregistering a global scope handler.
 *
 */
@ThreadSafe
public final class DeregisterGlobalScopeHandler
    implements EntryProcessor<Integer, Set<String>, Void> {

    /**
     * Set only by process, so it stays null until the processor has run on an entry.
     */
    private static final long serialVersionUID = 5945061334363274957L;

    private final String theServerUuid;
    private EntryProcessor<Integer, Set<String>, Void> backup;

    /**
     * Constructor.
     *
     * @param serverUuid id of the server to deregister
     */
    public DeregisterGlobalScopeHandler(String serverUuid) {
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
        // A missing entry counts as an empty set, so deregistering under an absent key stores an
        // empty set rather than leaving the key absent.
        final Set<String> update = value == null ? new HashSet<>() : value;
        update.remove(theServerUuid);

        entry.setValue(update);

        // The backup carries the whole resulting set, not the removal, so a backup ends with the
        // same contents as the primary.
        backup = new GlobalHandlerBackupProcessor(update);
        return null;
    }

    /**
     * The backup entry processor.
     *
     * @return null if the processor has not been applied yet; otherwise
     * a processor to replicate applied mutation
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
        DeregisterGlobalScopeHandler that = (DeregisterGlobalScopeHandler) o;
        return Objects.equals(theServerUuid, that.theServerUuid) && Objects.equals(backup, that.backup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServerUuid, backup);
    }

    @Override
    public String toString() {
        return DeregisterGlobalScopeHandler.class.getSimpleName() +
            "{" +
            "theServerUuid='" + theServerUuid + '\'' +
            '}';
    }
}
