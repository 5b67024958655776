/*
 * Runs queued subscribe and unsubscribe requests one at a time, in arrival order, on the given
 * executor. At most one task is pending at a time. Each run polls a single request, executes it
 * through the handler and then resubmits itself if more requests remain. clear drops the pending
 * requests and cancels the pending task.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link RemoteServerSubscriptionQueue}.
 */
@ThreadSafe
final class RemoteServerSubscriptionQueueImpl implements RemoteServerSubscriptionQueue {

    private final RemoteServerSubscriptionHandler theSubscriptionHandler;

    private final ScheduledExecutorService theExecutorService;

    /**
     * Non-null while a run task has been submitted and has not yet finished. It stops a second
     * task from being submitted alongside it.
     */
    @GuardedBy("this")
    private Future<?> theFuture = null;

    @GuardedBy("this")
    private final Queue<Request> theRequests = new ArrayDeque<>();

    RemoteServerSubscriptionQueueImpl(
        RemoteServerSubscriptionHandler subscriptionHandler,
        ScheduledExecutorService executorService) {

        theSubscriptionHandler = subscriptionHandler;
        theExecutorService = executorService;
    }

    @Override
    public synchronized void subscribe(TopicViewModel view) {
        theRequests.add(new SubscribeRequest(view));
        schedule();
    }

    @Override
    public synchronized void unsubscribe(List<String> topics) {
        theRequests.add(new UnsubscribeRequest(
            Collections.unmodifiableList(topics)));
        schedule();
    }

    @Override
    public synchronized void clear() {
        theRequests.clear();
        if (theFuture != null) {
            theFuture.cancel(true);
            theFuture = null;
        }
    }

    /**
     * Callers hold the lock. A new task is submitted only when none is pending.
     */
    private void schedule() {
        if (theFuture == null) {
            theFuture = theExecutorService.submit(this::run);
        }
    }

    private void run() {
        final Request request;
        synchronized (this) {
            // The request executes outside the lock, so enqueuing and clear are not held up while
            // the handler talks to the server.
            request = theRequests.poll();
        }

        try {
            if (request != null) {
                request.execute();
            }
        }
        finally {
            // Runs even if execute throws, so a failing request does not stop the queue. The next
            // pending request gets a new task.
            synchronized (this) {
                theFuture = null;

                if (!theRequests.isEmpty()) {
                    schedule();
                }
            }
        }
    }

    private interface Request {
        void execute();
    }

    @Immutable
    private final class SubscribeRequest implements Request {

        private final TopicViewModel view;

        private SubscribeRequest(TopicViewModel view) {
            this.view = view;
        }

        @Override public void execute() {
            theSubscriptionHandler.subscribeView(view);
        }

    }

    @Immutable
    private final class UnsubscribeRequest implements Request {

        private final List<String> topics;

        private UnsubscribeRequest(List<String> topics) {
            this.topics = topics;
        }

        @Override public void execute() {
            theSubscriptionHandler.unsubscribe(topics);
        }

    }

}
