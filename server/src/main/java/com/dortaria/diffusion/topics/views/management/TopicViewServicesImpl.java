/*
 * Manages topic view definitions. A specification is parsed, checked against the
 * MODIFY_TOPIC_VIEWS and SELECT_TOPIC permissions, put into the TopicViewStore, reported to the
 * TopicViewsListener and written to the file store. start reloads persisted views into the store
 * and announces each one as created. putLocal, removeLocal and both tryReevaluate methods
 * synchronize on this instance, so store changes, their listener events and reevaluation requests
 * do not interleave.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ParseTopicViewException;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation of {@link TopicViewServices}.
 *
 */
@ThreadSafe
public class TopicViewServicesImpl implements TopicViewServices, ReplaceableReplicableServices<TopicViewModel> {

    private final TopicViewStore store;
    private final TopicViewFileStore fileStore;
    private final TopicViewParser parser;
    private final TopicViewsListener listener;

    /**
     * Built once and reused for every path and global check.
     */
    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS = ImmutableEnumSet.of(
        PathPermission.SELECT_TOPIC);

    private static final ImmutableEnumSet MODIFY_TOPIC_VIEWS_PERMISSIONS = ImmutableEnumSet.of(
        GlobalPermission.MODIFY_TOPIC_VIEWS);


    /**
     * Constructor.
     *
     * @param store           The view store
     * @param fileStore       The file store
     * @param parser          The parser
     * @param handler         The handler
     */
    public TopicViewServicesImpl(
        TopicViewStore store,
        TopicViewFileStore fileStore,
        TopicViewParser parser,
        TopicViewsListener handler) {

        this.store = store;
        this.fileStore = fileStore;
        this.parser = parser;
        this.listener = handler;
    }

    @Override
    public final void start() {
        // Restored views skip parsing and permission checks and are not written back to the file
        // store; each is stored before the listener hears of it.
        fileStore.restore(view -> {
            store.putView(view);
            listener.onViewCreated(view);
        });
    }

    @Override
    public final void stop() {
        // Nothing to do.
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription session,
        String name,
        String specification) {

        // The work runs on the calling thread, so the future is already complete when it is
        // returned.
        CompletableFuture<CreateTopicViewResult> cf = new CompletableFuture<>();
        try {
            TopicViewModel newView = parseView(name, specification);
            putLocal(newView);
            cf.complete(createResult(newView));
        }
        catch (ParseTopicViewException ex) {
            // A parse failure is a normal result that carries the errors and no view; only an
            // access denial fails the future, and any other unchecked exception escapes the method
            // itself.
            cf.complete(parseErrorResult(ex));
        }
        catch (AccessDeniedException ex) {
            cf.completeExceptionally(ex);
        }
        return cf;
    }

    static CreateTopicViewResult createResult(TopicViewModel view) {
        // A successful result has an empty error list and reports the principal's assigned roles
        // along with the view.
        return new CreateTopicViewResult(
            new TopicViewImpl(
                view.getName(),
                view.getSpecification(),
                view.getAuthenticatedPrincipal().getAssignedRoles()),
            Collections.emptyList());
    }

    static CreateTopicViewResult parseErrorResult(ParseTopicViewException ex) {
        return new CreateTopicViewResult(
            null,
            ex.getErrors());
    }

    @Override
    public final List<TopicViewModel> getTopicViews() {
        return store.getViews();
    }

    @Override
    public final TopicViewModel getTopicView(String name) {
        return store.getView(name);
    }

    @Override
    public CompletableFuture<Void> removeTopicView(SessionDescription session, String name) {
        // Removing an unknown name does nothing, yet the returned future still completes normally.
        removeLocal(name);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Shares this instance's lock with putLocal and removeLocal, so a reevaluation never runs
     * while one of them is storing or removing a view.
     */
    @Override
    public final synchronized boolean tryReevaluateTopicAgainstTopicView(
        ReferenceSource topic,
        String viewName,
        IBytes oldValue) {

        return listener.tryReevaluateTopicAgainstTopicView(topic, viewName, oldValue);
    }

    @Override
    public final synchronized boolean tryReevaluateTopicViewForAdds(String viewName) {
        return listener.tryReevaluateTopicViewForAdds(viewName);
    }

    /**
     * Return a parsed topic view instance. If the parser can determine that a
     * view is invalid, it throws a {@link ParseTopicViewException}.
     *
     * @param name The name of the topic view
     * @param specification The specification
     * @return The topic view
     * @throws ParseTopicViewException Thrown if the view is not valid.
     * @throws AccessDeniedException Thrown if access to create the view is not permitted.
     */
    public final TopicViewModel parseView(String name, String specification)
        throws ParseTopicViewException, AccessDeniedException {
        TopicViewModel view = parser.parse(name, specification);
        // Permissions are checked after parsing because the paths to check come from the parsed
        // view's selector.
        checkCreateViewPermissions(view);
        return view;
    }

    /**
     * Perform permission checks for global (MODIFY_TOPIC_VIEWS) and path (SELECT_TOPIC) permissions.
     *
     * @param view topic view to check
     */
    public static void checkCreateViewPermissions(TopicViewModel view) {
        checkGlobalPermissions();
        // The global check runs first; once it has passed, each path prefix of the selector is
        // checked for SELECT_TOPIC in turn.
        view.getSourceSelector().forEachPathPrefix(TopicViewServicesImpl::checkSelectPermissions);
    }

    /**
     * Store a new topic view, raising new and replaced events as appropriate.
     *
     * @param newView the new view
     */
    public final synchronized void putLocal(TopicViewModel newView) {
        Pair<TopicViewModel, Set<String>> result = store.putView(newView);
        // A null result means no view had that name, so this is a creation.
        if (result == null) {
            listener.onViewCreated(newView);
            fileStore.add(newView);
        }
        else {
            TopicViewModel oldView = result.getFirst();
            // Putting an equal view again raises no event and writes nothing to the file store;
            // the store's second element goes to the listener unchanged.
            if (!oldView.equals(newView)) {
                listener.onViewReplaced(oldView, newView, result.getSecond());
                fileStore.add(newView);
            }
        }
    }

    @Override
    public final void replaceLocal(TopicViewModel newView) {
        // Replacement takes the same create-or-replace path, so an unknown name becomes a
        // creation.
        putLocal(newView);
    }

    /**
     * Remove a topic view.
     *
     * @param viewName the name of the view to remove
     */
    @Override
    public final synchronized void removeLocal(String viewName) {
        Pair<TopicViewModel, Set<String>> result = store.removeView(viewName);
        // Null means there was no view of that name, and then neither the listener nor the file
        // store is touched.
        if (result != null) {
            listener.onViewRemoved(result.getFirst(), result.getSecond());
            fileStore.remove(viewName);
        }
    }

    protected final TopicViewStore getStore() {
        return store;
    }

    protected final TopicViewsListener getListener() {
        return listener;
    }

    protected final TopicViewFileStore getFileStore() {
        return fileStore;
    }

    // Checks the SELECT_TOPIC permission for a path prefix
    private static void checkSelectPermissions(
            @PathPermissions(PathPermission.SELECT_TOPIC)
            String topic) {

        AccessControl.check(SELECT_TOPIC_PERMISSIONS, topic);
    }

    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    private static void checkGlobalPermissions() {

        AccessControl.check(MODIFY_TOPIC_VIEWS_PERMISSIONS);
    }

}
