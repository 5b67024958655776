package com.dortaria.diffusion.clients;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ClientSession extends Client {

    void subscribe(InternalTopicSelector topicSelector, Runnable completion);

    /**
     * Subscribes with a no-op completion, so the caller cannot tell when the subscription has been
     * applied; use the two-argument form for that.
     */
    default void subscribe(InternalTopicSelector selector) {
        subscribe(selector, () -> { });
    }

    void unsubscribe(InternalTopicSelector topicSelector, Topics.UnsubscribeReason reason);

    ServiceWiring getServiceWiring();

    void requestChangePrincipal(String principalName, Credentials credentials,
        ChangePrincipalResult result);

    /**
     * Receives the outcome of requestChangePrincipal.
     */
    interface ChangePrincipalResult {
        /**
         * Called when the principal has been changed or replaced.
         */
        void accepted();

        /**
         * Called when the change of principal was rejected.
         */
        void rejected();
    }

    void removeTopicNotificationListener(ConversationId conversationId);

    void addTopicNotificationSelection(
        ConversationId conversationId,
        InternalTopicSelector selector);

    void removeTopicNotificationSelection(
        ConversationId conversationId,
        InternalTopicSelector selector);

    /**
     * The capturedBy list is passed alongside the new property values.
     */
    Map<String, String> setSessionProperties(Map<String, String> properties, List<String> capturedBy);

    void setSessionProperties(
        Query<SessionProperties> predicate,
        Map<String, String> properties,
        List<String> route);

    void changeRoles(Set<String> rolesAdded, Set<String> rolesRemoved);

    void pause();

    void unpause();

    /**
     * Defaults to false; only an implementation that overrides this reports itself as a fanout
     * client.
     */
    default boolean isFanoutClient() {
        return false;
    }
}
