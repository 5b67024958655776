/*
 * Answers a request for one named topic view. The untyped onRequest, which the raw Service
 * interface calls, checks the READ_TOPIC_VIEWS set and casts its arguments to the typed overload.
 * That overload checks again, looks the name up in TopicViewServices and returns an already
 * completed stage, so callers never wait. The only state is the services reference given at
 * construction.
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
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetTopicViewService implements Service {
  private final TopicViewServices topicViewServices;

  /**
   * Set passed to AccessControl.check by the typed onRequest; the next set serves the untyped one.
   */
  private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_5 =
      ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

  private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_6 =
      ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

  private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

  public GetTopicViewService(
      TopicViewServices topicViewServices) {
    this.topicViewServices = topicViewServices;
  }

  @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
  public CompletionStage<GetTopicViewResult> onRequest(
      ClientSession session,
      String name) {

    // Runs before the lookup, so the permission is checked ahead of any access to view data.
    AccessControl.check(__DIFFUSION_PERMISSIONS_5);

    TopicViewModel view = topicViewServices.getTopicView(name);
    // A null lookup means no view has this name; the answer is the NO_SUCH_VIEW result in a normal
    // stage, not a failed stage.
    if (view == null) {
      return completedFuture(GetTopicViewResult.NO_SUCH_VIEW);
    }

    // Builds a new TopicViewImpl from the model's name, specification and the roles of its
    // authenticated principal, rather than returning the stored model.
    TopicView result =
        new TopicViewImpl(
            view.getName(),
            view.getSpecification(),
            view.getAuthenticatedPrincipal().getAssignedRoles());
    return completedFuture(new GetTopicViewResult(result));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  @Override
  @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
  public CompletionStage onRequest(Object session, Object name) {
    // A session that is not a ClientSession or a name that is not a String makes the casts below
    // throw ClassCastException.
    AccessControl.check(__DIFFUSION_PERMISSIONS_6);
    return onRequest((ClientSession) session, (String) name);
  }
}
