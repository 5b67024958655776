/*
 * Tracks topic selections per subscriber identity and conversation. Each add or remove folds a
 * selector into an accumulated TopicSelections value, starting from EMPTY. selectsPath tests a
 * topic path against that value, and walkSelections visits every subscriber, conversation and
 * selections triple. Conversation entries and whole subscriber entries are dropped by
 * removeAllSelections and removeSubscriber, which is what lets hasSelections become false.
 * Intended for use by a single thread.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selections.TopicSelectionType;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Multiplexer version of TopicNotificationSelections.
 *
 */
@NotThreadSafe
public final class MultiplexerTopicNotificationSelections implements TopicNotificationSelections {

    /**
     * Keyed by client identity. Each inner map holds one TopicSelections per conversation.
     */
    private final IntObjectMap<Map<ConversationId, TopicSelections>> selections = HPPCFactory.createIntObjectMap();

    @Override
    public void add(
            SubscriberMultiplexerState client,
            ConversationId cid,
            InternalTopicSelector selector) {

        final int identity = client.getIdentity();
        // A negative index means absent. The same index is passed to indexInsert, so the insert
        // needs no second lookup.
        final int index = selections.indexOf(identity);
        final Map<ConversationId, TopicSelections> snapshots;
        if (index < 0) {
            snapshots = new HashMap<>();
            selections.indexInsert(index, identity, snapshots);
        } else {
            snapshots = selections.indexGet(index);
        }

        // Each call replaces the value with a new TopicSelections that has this selector added on
        // top, preserving the order of operations.
        snapshots.put(
                cid,
                snapshots.getOrDefault(cid, TopicSelections.EMPTY).with(selector, TopicSelectionType.ADD));
    }

    @Override
    public void remove(
            SubscriberMultiplexerState client,
            ConversationId cid,
            InternalTopicSelector selector) {

        // A remove with no earlier add for this client and conversation is dropped rather than
        // recorded, so a later add is not affected by it.
        final Map<ConversationId, TopicSelections> snapshots = selections.get(client.getIdentity());
        if (snapshots == null) {
            return;
        }

        final TopicSelections snapshot = snapshots.get(cid);
        if (snapshot == null) {
            return;
        }

        snapshots.put(
                cid,
                snapshot.with(selector, TopicSelectionType.REMOVE));
    }

    @Override
    public void removeAllSelections(SubscriberMultiplexerState client, ConversationId cid) {
        final Map<ConversationId, TopicSelections> snapshots = selections.get(client.getIdentity());
        if (snapshots == null) {
            return;
        }

        // The client entry is removed once its last conversation goes, so hasSelections reflects
        // only clients with live conversations.
        snapshots.remove(cid);

        if (snapshots.isEmpty()) {
            selections.remove(client.getIdentity());
        }
    }

    @Override
    public void removeSubscriber(int subscriber) {
        selections.remove(subscriber);
    }

    @Override
    public boolean selectsPath(
            SubscriberMultiplexerState client,
            ConversationId cid,
            String topicPath,
            SelectionCache selectionCache) {

        // A client or conversation with nothing recorded selects no path.
        final Map<ConversationId, TopicSelections> snapshots = selections.get(client.getIdentity());
        if (snapshots == null) {
            return false;
        }

        final TopicSelections snapshot = snapshots.get(cid);
        if (snapshot == null) {
            return false;
        }

        return snapshot.selects(topicPath, selectionCache);
    }

    @Override
    public void walkSelections(TopicNotificationSelectionReader reader) {
        // Visits each subscriber's conversations in turn. Both maps are hashed, so the order is
        // not defined.
        final IntObjectProcedure<Map<ConversationId, TopicSelections>> operation = (k1, v1) -> v1.forEach((k2, v2) ->
                reader.consume(k1, k2, v2));

        selections.forEach(operation);
    }

    @Override
    public boolean hasSelections() {
        return !selections.isEmpty();
    }

    /**
     * Interface for reading our selections representation.
     */
    @FunctionalInterface
    /* package */
    interface TopicNotificationSelectionReader {

        void consume(
                int subscriberId,
                ConversationId cid,
                TopicSelections selections);
    }
}
