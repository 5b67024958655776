package com.dortaria.diffusion.client.internal.routing;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The topics a session is subscribed to, by the ids the server gave them.
 */
@ThreadSafe
public class TopicRoutingImpl {

    private final InternedTopicSpecifications theInternedSpecifications;

    @GuardedBy("this")
    private final IntObjectMap<TopicCacheEntry> theCache = new IntObjectHashMap<>();

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     * @param topicTypeToDataType maps topic types to data types
     * @param threadPools the thread pools
     * @param internedSpecifications shares topic specifications
     */
    public TopicRoutingImpl(
        DataTypes dataTypes,
        TopicTypeToDataType topicTypeToDataType,
        CommonThreadPools threadPools,
        InternedTopicSpecifications internedSpecifications) {
        theInternedSpecifications = internedSpecifications;
    }

    /**
     * Adds the services of this routing to a session, and obtains those it calls.
     *
     * @param localServices the services of the session
     * @param remoteServices the services of the server
     */
    public void wireSesssionServices(MutableServiceRegistry localServices, ServiceLocator remoteServices) {
        // This routing offers no services of its own.
    }

    /**
     * Records a topic.
     *
     * @param topicId the id
     * @param entry the topic
     * @return the topic that was recorded with the id, or null
     */
    protected TopicCacheEntry putCached(int topicId, TopicCacheEntry entry) {
        final TopicCacheEntry interned = new TopicCacheEntry(
            entry.getTopicPath(), theInternedSpecifications.intern(entry.getSpecification()));
        synchronized (this) {
            return theCache.put(topicId, interned);
        }
    }

    /**
     * Forgets a topic.
     *
     * @param topicId the id
     * @return the topic that was recorded with the id, or null
     */
    protected synchronized TopicCacheEntry removeCached(int topicId) {
        return theCache.remove(topicId);
    }

    /**
     * @param topicId an id
     * @return the topic recorded with the id, or null
     */
    protected synchronized TopicCacheEntry getCached(int topicId) {
        return theCache.get(topicId);
    }
}
