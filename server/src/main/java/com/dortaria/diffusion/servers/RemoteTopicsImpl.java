/*
 * Keeps remote topics indexed two ways, by path in a hash map and by topic id in a primitive
 * int-keyed map, with every read and write synchronized on the instance so that the two indexes
 * change together. putTopic and removeTopic update both maps in one locked step. forEach and
 * forEachSelectedBy iterate over a snapshot taken under the lock, so consumers run without holding
 * it and may call back into this object.
 */
package com.dortaria.diffusion.servers;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.views.RemoteTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation for {@link RemoteTopics}. Provides thread-safe storage and retrieval of {@link RemoteTopic}.
 */
@ThreadSafe
final class RemoteTopicsImpl implements RemoteTopics {

    private final Map<String, RemoteTopic> theTopics = new HashMap<>();
    private final IntObjectMap<RemoteTopic> theTopicsById = new IntObjectHashMap<>();

    @Override
    public synchronized RemoteTopic findTopic(String topicPath) {
        return theTopics.get(topicPath);
    }

    @Override
    public synchronized RemoteTopic findTopic(int topicId) {
        return theTopicsById.get(topicId);
    }

    @Override
    public synchronized void putTopic(RemoteTopic remoteTopic) {
        // Both indexes are written under the same lock, so a concurrent reader never sees the
        // topic in one map only.
        theTopics.put(remoteTopic.getPath(), remoteTopic);
        theTopicsById.put(remoteTopic.getTopicId(), remoteTopic);
    }

    @Override
    public synchronized RemoteTopic removeTopic(String topicPath) {

        // Removal is keyed by path, and the id to drop is read from the removed topic itself; an
        // unknown path leaves both maps untouched and returns null.
        final RemoteTopic remoteTopic = theTopics.remove(topicPath);

        if (remoteTopic != null) {
            theTopicsById.remove(remoteTopic.getTopicId());
        }

        return remoteTopic;
    }

    @Override
    public void forEach(Consumer<RemoteTopic> remoteTopicConsumer) {

        // Take a copy as remote topic consumer could act on the collection e.g. remove remote topic
        // leading to CCME
        final List<RemoteTopic> remoteTopics;
        synchronized (this) {
            remoteTopics = new ArrayList<>(theTopics.values());
        }
        // The consumer runs outside the lock on the snapshot, so topics added or removed during
        // the pass are not reflected in it.
        remoteTopics.forEach(remoteTopicConsumer);
    }

    @Override
    public void forEachSelectedBy(InternalTopicSelector topicSelector, Consumer<RemoteTopic> remoteTopicConsumer) {
        forEach(topic -> {
            // Filtering happens inside forEach's snapshot iteration, so the selector is also
            // evaluated without the lock held.
            if (topicSelector.selects(topic.getPath())) {
                remoteTopicConsumer.accept(topic);
            }
        });
    }

    @Override
    public synchronized List<RemoteTopic> clear() {
        // The copy is taken before clearing so that the caller gets back every topic that was
        // removed.
        final List<RemoteTopic> topics = new ArrayList<>(theTopics.values());
        theTopics.clear();
        theTopicsById.clear();
        return topics;
    }
}
