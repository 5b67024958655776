package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;

import java.util.concurrent.CompletionStage;

/**
 * Service to create a topic view.
 */
public final class CreateTopicViewService
    implements Service<NamedTopicViewSpecification, CreateTopicViewResult, SessionDescription> {

  /**
   * Service to create and remove topic views.
   */
  private final TopicViewServices topicViewServices;

  /**
   * Create the service.
   * @param topicViewServices container for services to create and remove topic views
   */
  public CreateTopicViewService(TopicViewServices topicViewServices) {
    this.topicViewServices = topicViewServices;
  }

  @Override
  public CompletionStage<CreateTopicViewResult> onRequest(
      SessionDescription session,
      NamedTopicViewSpecification namedView) {
    // The name and specification are split out of the request. The stage from topicViewServices is
    // returned unchanged, so its outcome reaches the caller as it is.
    return topicViewServices.createTopicView(
        session,
        namedView.getName(),
        namedView.getSpecification());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
