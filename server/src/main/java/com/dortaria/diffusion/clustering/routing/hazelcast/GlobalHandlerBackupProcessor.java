package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A backup processor that replaces the set of global scope handlers.
 *
 */
@Immutable
public final class GlobalHandlerBackupProcessor
    implements EntryProcessor<Integer, Set<String>, Void> {

    private static final long serialVersionUID = 2771093378663323136L;

    /**
     * Held by reference as passed in. The primary processors pass the same set they just stored on
     * their own entry.
     */
    private final Set<String> theServerUuids;

    /**
     * Constructor.
     *
     * @param serverUuids the new set of servers
     */
    public GlobalHandlerBackupProcessor(
        Set<String> serverUuids) {
        theServerUuids = serverUuids;
    }

    /**
     * Replaces all handlers with a passed in set.
     *
     * @param entry the entry to be processed
     * @return result
     */
    @Override
    public Void process(Map.Entry<Integer, Set<String>> entry) {
        // Overwrites the backup entry without looking at its current value, so applying it more
        // than once gives the same result.
        entry.setValue(theServerUuids);
        return null;
    }

    public Set<String> getServerUuids() {
        return theServerUuids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlobalHandlerBackupProcessor that = (GlobalHandlerBackupProcessor) o;
        return Objects.equals(theServerUuids, that.theServerUuids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServerUuids);
    }

    @Override
    public String toString() {
        return "ServerHandlerBackupProcessor{"
            + "theServerUuids=" + theServerUuids + '}';
    }
}
