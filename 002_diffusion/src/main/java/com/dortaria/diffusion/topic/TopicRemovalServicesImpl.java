/*
 * Removes the non-replicated, non-reference topics that match a selector, acting as a given
 * principal, and reports how many were removed. removeTopics does the removal on the calling
 * thread and hands back a future that is already complete with the count.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topics.removal.TopicRemovalServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * An implementation of {@link TopicRemovalServices}.
 */
public class TopicRemovalServicesImpl implements TopicRemovalServices {

  private final TopicServices topicServices;

  /**
   * Constructor.
   * @param topicServices The {@link TopicServices}.
   */
  public TopicRemovalServicesImpl(TopicServices topicServices) {
    this.topicServices = topicServices;
  }

  @Override
  public CompletionStage<Integer> removeTopics(
      AuthenticatedPrincipal authenticatedPrincipal,
      InternalTopicSelector topicSelector) {

    CompletableFuture<Integer> cf = new CompletableFuture<>();
    // The removal finishes before the future is returned, so an exception from it reaches the
    // caller directly instead of completing the future exceptionally.
    cf.complete(removeLocalTopics(authenticatedPrincipal, topicSelector));
    return cf;
  }

  /**
   * @return the number of successfully removed locally owned topics.
   */
  protected final int removeLocalTopics(
      AuthenticatedPrincipal authenticatedPrincipal,
      InternalTopicSelector topicSelector) {

    // The principal is current only inside this block, and the handle is closed on every exit
    // path, including when removal throws.
    try (CurrentPrincipal.RestoreAuthentication ignored = CurrentPrincipal.withAuthenticatedPrincipal(
        authenticatedPrincipal)) {
      return topicServices.removeNonReplicatedNonReferenceTopics(
          topicSelector,
          OperationType.APPLICATION);
    }
  }
}
