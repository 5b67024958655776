/*
 * Keeps one future-backed condition per name in a concurrent map. Any caller asking for the same
 * condition gets the same object and sees the same completion, whether it asks before or after the
 * condition is met. Conditions are created on first request and are never removed.
 */
package com.dortaria.diffusion.comms.connector;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link ReadinessConditions} held by name. A condition asked for before it is met and one met
 * before it is asked for are the same condition.
 */
@ThreadSafe
public final class ReadinessConditionsImpl implements ReadinessConditions {

    private final Map<String, NamedCondition> theConditions = new ConcurrentHashMap<>();

    private Condition condition(String name) {
        // computeIfAbsent creates the condition atomically, so two threads asking at once cannot
        // end up holding different futures.
        return theConditions.computeIfAbsent(name, NamedCondition::new);
    }

    @Override
    public Condition clusterConfigurationRestored() {
        return condition("cluster configuration restored");
    }

    @Override
    public Condition replicatedTopicsRestored() {
        return condition("replicated topics restored");
    }

    @Override
    public Condition persistedTopicsRestored() {
        return condition("persisted topics restored");
    }

    @Override
    public Condition fanoutReady(String connection, String link) {
        // The name includes the arguments; for example, connection "c1" and link "l1" give
        // "fan-out link c1/l1 ready".
        return condition("fan-out link " + connection + "/" + link + " ready");
    }

    @Override
    public Condition remoteTopicViewReady(String viewName) {
        return condition("remote topic view " + viewName + " ready");
    }

    private static final class NamedCondition implements Condition {
        private final String theName;
        private final CompletableFuture<Void> theFuture = new CompletableFuture<>();

        NamedCondition(String name) {
            theName = name;
        }

        @Override
        public CompletableFuture<Void> future() {
            return theFuture;
        }

        @Override
        public String toString() {
            // For logging: gives "persisted topics restored (met)" once the future is done,
            // otherwise just the name.
            return theName + (theFuture.isDone() ? " (met)" : "");
        }
    }
}
