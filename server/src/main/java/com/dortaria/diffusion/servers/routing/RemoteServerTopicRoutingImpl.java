/*
 * Keeps a path-to-topic-id index alongside the topic cache that the superclass maintains, and uses
 * it to answer and report topic removal state to a remote server. The putCached and removeCached
 * overrides add or drop index entries after the superclass changes the cache. wireSesssionServices
 * registers the local query service and obtains the remote notify service. Queries by topic id go
 * to the handler set through setTopicRemovalStateQueryHandler, and notifications by path are
 * translated back to ids here.
 */
package com.dortaria.diffusion.servers.routing;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.routing.TopicCacheEntry;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.QueryTopicRemovalStateService;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link RemoteServerTopicRouting} implementation.
 *
 */
@ThreadSafe
final class RemoteServerTopicRoutingImpl extends TopicRoutingImpl implements RemoteServerTopicRouting {

    /**
     * Reverse of the cached id-to-entry mapping, keyed by topic path. It is locked on this because
     * notifyTopicRemovalState reads it and is not restricted to the inbound thread, unlike the
     * methods that write it.
     */
    @GuardedBy("this")
    private final ObjectIntMap<String> byPath = new ObjectIntHashMap<>();

    /**
     * Local handler for the QUERY_TOPIC_REMOVAL_STATE service.
     */
    private volatile TopicRemovalStateQueryHandler topicRemovalStateQueryHandler;

    /**
     * Remote service for the NOTIFY_TOPIC_REMOVAL_STATE service
     */
    private ServiceReference<TopicRemovalStateChangeEvent, Void> notifyTopicRemovalStateService;

    RemoteServerTopicRoutingImpl(DataTypes dataTypes,
        TopicTypeToDataType topicTypeToDataType,
        CommonThreadPools threadPools,
        InternedTopicSpecifications internedSpecifications) {
        super(dataTypes, topicTypeToDataType, threadPools, internedSpecifications);
    }

    @Override
    public void wireSesssionServices(
        MutableServiceRegistry localServices,
        ServiceLocator remoteServices) {
        localServices.add(
            ServerServices.QUERY_TOPIC_REMOVAL_STATE,
            new QueryTopicRemovalStateService(this));
        // Kept for notifyTopicRemovalState, which compares it against
        // ServiceLocator.UNSUPPORTED_SERVICE before sending anything.
        notifyTopicRemovalStateService =
            remoteServices.obtainService(ServerServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE);
    }

    @Override
    @InboundThreadOnly
    protected TopicCacheEntry putCached(int topicId, TopicCacheEntry entry) {
        TopicCacheEntry currentEntry = super.putCached(topicId, entry);
        // The path is indexed only when the superclass returns null; a non-null result leaves the
        // existing index entry untouched.
        if (currentEntry == null) {
            synchronized (this) {
                byPath.put(entry.getTopicPath(), topicId);
            }
        }
        return currentEntry;
    }

    @Override
    @InboundThreadOnly
    protected TopicCacheEntry removeCached(int topicId) {
        TopicCacheEntry currentEntry = super.removeCached(topicId);
        // A null result from the superclass means the id was not cached, so there is no path to
        // unindex.
        if (currentEntry != null) {
            synchronized (this) {
                byPath.remove(currentEntry.getTopicPath());
            }
        }
        return currentEntry;
    }

    @Override
    public void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler) {
        topicRemovalStateQueryHandler = handler;
    }

    @InboundThreadOnly
    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
        TopicCacheEntry cached = getCached(topicId);
        if (cached != null) {
            // The cached entry's path is passed to the query handler, which takes paths rather
            // than ids.
            return topicRemovalStateQueryHandler.queryTopicRemovalState(cached.getTopicPath());
        }
        // An id with no cache entry is answered at once with SATISFIED_NO_SUBSCRIPTIONS, without
        // consulting the handler.
        return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }

    @Override
    public CompletableFuture<Void> notifyTopicRemovalState(String path, boolean satisfied) {
        // When the remote side does not support the notify service, nothing is looked up or sent
        // and the method falls through to a completed null future.
        if (notifyTopicRemovalStateService != ServiceLocator.UNSUPPORTED_SERVICE) {
            int topicId;
            synchronized (this) {
                // -1 is the default for a path with no index entry, so only non-negative ids reach
                // the send below.
                topicId = byPath.getOrDefault(path, -1);
            }
            if (topicId >= 0) {
                return notifyTopicRemovalStateService.sendCommand(
                    new TopicRemovalStateChangeEvent(
                        topicId, satisfied));
            }
        }
        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
