package com.dortaria.diffusion.multiplexer.server;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Remembers, for each topic, the remote server sessions that have vetoed its removal.
 */
@NotThreadSafe
@MultiplexerOnly
final class RemoteTopicRemovalVetoCache {

    private final IntObjectHashMap<BitSet> vetoes = new IntObjectHashMap<>();

    /**
     * Records whether a remote server session allows the removal of a topic.
     *
     * @param topicId the topic id
     * @param identity the identity of the session
     * @param satisfied true if the session allows the removal
     */
    void setTopicState(int topicId, int identity, boolean satisfied) {
        BitSet sessions = vetoes.get(topicId);
        if (satisfied) {
            if (sessions != null) {
                sessions.clear(identity);
                if (sessions.isEmpty()) {
                    vetoes.remove(topicId);
                }
            }
        }
        else {
            if (sessions == null) {
                sessions = new BitSet();
                vetoes.put(topicId, sessions);
            }
            sessions.set(identity);
        }
    }

    /**
     * @param topicId the topic id
     * @return true if any session vetoes the removal of the topic
     */
    boolean isVetoed(int topicId) {
        return vetoes.containsKey(topicId);
    }

    /**
     * Forgets a removed topic.
     *
     * @param topicId the topic id
     */
    void topicRemoved(int topicId) {
        vetoes.remove(topicId);
    }

    /**
     * Forgets the vetoes of closed sessions.
     *
     * @param identities the identities of the sessions
     */
    void sessionsClosed(BitSet identities) {
        if (vetoes.isEmpty()) {
            return;
        }
        final IntObjectHashMap<BitSet> emptied = new IntObjectHashMap<>();
        for (IntObjectCursor<BitSet> c : vetoes) {
            c.value.andNot(identities);
            if (c.value.isEmpty()) {
                emptied.put(c.key, c.value);
            }
        }
        vetoes.removeAll(emptied.keys());
    }
}
