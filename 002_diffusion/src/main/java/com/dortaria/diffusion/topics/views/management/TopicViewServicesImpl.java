package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link TopicViewServices}.
 *
 */
@ThreadSafe
public class TopicViewServicesImpl implements TopicViewServices, ReplaceableReplicableServices<TopicViewModel> {

    /**
     * The topic view store.
     */
    private final TopicViewStore store;

    /**
     * The topic view file store.
     */
    private final TopicViewFileStore fileStore;

    /**
     * The topic view parser.
     */
    private final TopicViewParser parser;

    /**
     * Handles lifecycle events.
     */
    private final TopicViewsListener listener;

    /**
     * Permissions required to select a topic path prefix.
     */
    private static final ImmutableEnumSet<PathPermission> SELECT_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * Permissions required to modify topic views.
     */
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_TOPIC_VIEWS_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    /**
     * Constructor.
     *
     * @param store
     *     a {@link TopicViewStore}
     * @param fileStore
     *     a {@link TopicViewFileStore}
     * @param parser
     *     a {@link TopicViewParser}
     * @param handler a {@link TopicViewsListener}
     */
    @SuppressWarnings("deprecation")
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
        // Restored views go into the store and to the listener but are not written back to the
        // file store.
        fileStore.restore(view -> {
            // Add restored topic view to store and notify the listener
            store.putView(view);
            listener.onViewCreated(view);
        });
    }

    @Override
    public final void stop() {
        // Nothing to do currently
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription session,
        String name,
        String specification) {
        CompletableFuture<CreateTopicViewResult> cf = new CompletableFuture<>();
        try {
            // Parsing includes the permission checks, so a view that fails them is never stored or
            // persisted.
            TopicViewModel newView = parseView(name, specification);
            putLocal(newView);
            cf.complete(createResult(newView));
        }
        catch (ParserException ex) {
            cf.complete(parseErrorResult(ex));
        }
        catch (AccessDeniedException ex) {
            cf.completeExceptionally(ex);
        }
        return cf;
    }

    /**
     * Creates result of a view creation.
     *
     * @param view the topic view created
     * @return the result
     */
    /* package */ static CreateTopicViewResult createResult(TopicViewModel view) {
        // A successful result carries no errors, and its roles come from the view's principal.
        return new CreateTopicViewResult(
            new TopicViewImpl(
                view.getName(),
                view.getSpecification(),
                view.getAuthenticatedPrincipal().getAssignedRoles()),
                Collections.emptyList());
    }

    /**
     * Creates result of a parse error.
     *
     * @param ex the parser exception
     * @return the result
     */
    /* package */ static CreateTopicViewResult parseErrorResult(ParserException ex) {
        return new CreateTopicViewResult(null, ex.getErrors());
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
        // The future completes immediately whether or not the name existed.
        removeLocal(name);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public final synchronized boolean tryReevaluateTopicAgainstTopicView(
        ReferenceSource topic,
        String viewName,
        IBytes oldValue) {

        // Synchronised on this instance, so reevaluation never overlaps with putLocal or
        // removeLocal.
        return listener.tryReevaluateTopicAgainstTopicView(topic, viewName, oldValue);
    }

    @Override
    public final synchronized boolean tryReevaluateTopicViewForAdds(String viewName) {
        return listener.tryReevaluateTopicViewForAdds(viewName);
    }

    /**
     * Parses a view.
     *
     * @param name          the name
     * @param specification the specification
     * @return the topic view model
     * @throws ParserException       if parsing fails
     * @throws AccessDeniedException if the topic selector cannot be used to create a view
     */
    public final TopicViewModel parseView(
        String name,
        String specification) throws ParserException, AccessDeniedException {
        TopicViewModel view = parser.parse(name, specification);
        checkCreateViewPermissions(view);
        return view;
    }

    public static void checkCreateViewPermissions(TopicViewModel view) {
        // Enforce the global permission checks.
        checkGlobalPermissions();
        // Further access checks are required on the prefix of sub-paths selected.
        view.getSourceSelector().forEachPathPrefix(TopicViewServicesImpl::checkSelectPermissions);
    }

    /**
     * Adds or replaces a local topic view.
     * @param newView the new view model
     */
    public final synchronized void putLocal(TopicViewModel newView) {
        // A null result means the name was new. Otherwise the pair holds the previous view and a
        // set that is passed on to the listener.
        Pair<TopicViewModel, Set<String>> result = store.putView(newView);
        if (result == null) {
            listener.onViewCreated(newView);
            fileStore.add(newView);
        }
        else {
            TopicViewModel oldView = result.getFirst();
            // Putting a view equal to the current one causes no listener call and no file write.
            if (!oldView.equals(newView)) {
                listener.onViewReplaced(oldView, newView, result.getSecond());
                fileStore.add(newView);
            }
        }
    }

    @Override
    public final void replaceLocal(TopicViewModel newView) {
        // Creation and replacement share one path, so the same equality and notification rules
        // apply.
        putLocal(newView);
    }

    /**
     * Removes a local topic view.
     * @param name the view name
     */
    @Override
    public final synchronized void removeLocal(String name) {
        Pair<TopicViewModel, Set<String>> result = store.removeView(name);
        // For an unknown name, no listener call and no file removal happen.
        if (result != null) {
            listener.onViewRemoved(result.getFirst(), result.getSecond());
            fileStore.remove(name);
        }
    }

    /**
     * @return store
     */
    protected final TopicViewStore getStore() {
        return store;
    }

    /**
     * @return listener
     */
    protected final TopicViewsListener getListener() {
        return listener;
    }

    /**
     * @return file store
     */
    protected final TopicViewFileStore getFileStore() {
        return fileStore;
    }

    /**
     * Checks if the principal from the current session possess SELECT_TOPIC permissions on given topic.
     *
     * @param topic the topic to check.
     */
    private static void checkSelectPermissions(@PathPermissions(PathPermission.SELECT_TOPIC) String topic) {
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, topic);
    }

    /**
     * Checks global permissions.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    private static void checkGlobalPermissions() {
        AccessControl.check(MODIFY_TOPIC_VIEWS_PERMISSIONS);
    }
}
