/*
 * Answers a request to list every topic view known to TopicViewServices. The untyped onRequest,
 * which the raw Service interface calls, checks READ_TOPIC_VIEWS and casts to the typed overload.
 * That overload checks the same permission again and copies each model into a TopicViewImpl. It
 * returns the copies in an already completed stage. The request carries no data, so the Void
 * argument is only cast and never read.
 */
package com.dortaria.diffusion.topics.views.management;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

@Immutable
public final class ListTopicViewsService implements Service {
  /**
   * Service to create and remove topic views.
   */
  private final TopicViewServices topicViewServices;

  /**
   * Set checked by the typed onRequest; the following set is checked by the untyped entry point.
   */
  private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_7 =
      ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

  private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_8 =
      ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

  private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

  /**
   * Create the service.
   * @param topicViewServices container for services to create and remove topic views
   */
  public ListTopicViewsService(
      TopicViewServices topicViewServices) {
    this.topicViewServices = topicViewServices;
  }

  @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
  public CompletionStage<ListTopicViewsResult> onRequest(
      ClientSession session,
      Void command) {

    // Checked before the view collection is read.
    AccessControl.check(__DIFFUSION_PERMISSIONS_7);

    // Built fresh on each request, so the result does not share a list with the services
    // container; with no views it is empty, not null.
    List<TopicView> results = new ArrayList<>();
    // Keeps the order in which getTopicViews yields the views, and copies only each view's name,
    // specification and the principal's assigned roles.
    topicViewServices.getTopicViews().forEach(
        view -> results.add(
            new TopicViewImpl(
                view.getName(),
                view.getSpecification(),
                view.getAuthenticatedPrincipal().getAssignedRoles())));

    return completedFuture(new ListTopicViewsResult(results));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  @Override
  @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
  public CompletionStage onRequest(Object session, Object command) {
    // Casting the command to Void only succeeds for null, since Void has no instances.
    AccessControl.check(__DIFFUSION_PERMISSIONS_8);
    return onRequest((ClientSession) session, (Void) command);
  }
}
