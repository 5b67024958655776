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
import java.util.concurrent.CompletionStage;

public interface ClientSession extends Client {

    /**
     * Subscribes the session to the topics a selector selects, within a scope of selections.
     *
     * @param topicSelector the selector
     * @param scope the scope; the empty string is the default scope
     * @param completion run when the subscription has been applied
     */
    void subscribe(InternalTopicSelector topicSelector, String scope, Runnable completion);

    /**
     * Subscribes within the default scope.
     *
     * @param topicSelector the selector
     * @param completion run when the subscription has been applied
     */
    default void subscribe(InternalTopicSelector topicSelector, Runnable completion) {
        subscribe(topicSelector, "", completion);
    }

    /**
     * Subscribes within a scope, without notice of completion.
     *
     * @param topicSelector the selector
     * @param scope the scope; the empty string is the default scope
     */
    default void subscribe(InternalTopicSelector topicSelector, String scope) {
        subscribe(topicSelector, scope, () -> { });
    }

    /**
     * Subscribes with a no-op completion, so the caller cannot tell when the subscription has been
     * applied; use the two-argument form for that.
     */
    default void subscribe(InternalTopicSelector selector) {
        subscribe(selector, () -> { });
    }

    /**
     * Removes a selector from one scope of the session's selections.
     *
     * @param topicSelector the selector
     * @param scope the scope; the empty string is the default scope
     * @param reason why
     */
    void unsubscribe(InternalTopicSelector topicSelector, String scope, Topics.UnsubscribeReason reason);

    /**
     * Removes a selector from the default scope.
     *
     * @param topicSelector the selector
     * @param reason why
     */
    default void unsubscribe(InternalTopicSelector topicSelector, Topics.UnsubscribeReason reason) {
        unsubscribe(topicSelector, "", reason);
    }

    /**
     * Removes a selector from every scope of the session's selections.
     *
     * @param topicSelector the selector
     * @param reason why
     */
    void unsubscribeAllScopes(InternalTopicSelector topicSelector, Topics.UnsubscribeReason reason);

    /**
     * Authenticates the session again as a principal, changing its identity if the principal is
     * accepted.
     *
     * @param principal the principal
     * @param credentials its credentials
     * @param proposedProperties session properties the client proposes
     * @return completes with whether the principal was accepted
     */
    CompletionStage<Boolean> reauthenticate(
        String principal,
        Credentials credentials,
        Map<String, String> proposedProperties);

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
