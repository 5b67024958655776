/*
 * Command-side topic view service that replicates view changes. Create and remove go through the
 * partition 0 router, which either runs the supplied action here or routes the request. While
 * holding the delegate's lock, the action changes the view store, writes the replication log and
 * broadcasts the change to the multiplexers. Reads and reevaluation go straight to the wrapped
 * TopicViewServicesImpl without that lock. recoverFromCluster takes the same lock to bring the
 * local store into line with the cluster's views, so create, remove and recovery never interleave.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.ParseTopicViewException;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Manages the topic views from the perspective of commands.
 *
 */
@ThreadSafe
public final class ReplicationTopicViewServicesImpl
    extends AbstractReplaceableReplicationServices<TopicViewServicesImpl, TopicViewModel>
    implements ReplicationTopicViewServices {

    private final TopicViewsListener listener;
    private final TopicViewStore viewStore;

    /**
     * Constructor.
     *
     * @param viewStore
     * @param fileStore
     * @param parser
     * @param listener
     * @param partition0ServiceRouter
     * @param multiplexerManager
     * @param replicationLogger
     * @param serialiser
     */
    public ReplicationTopicViewServicesImpl(
        TopicViewStore viewStore,
        TopicViewFileStore fileStore,
        TopicViewParser parser,
        TopicViewsListener listener,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        TopicViewPersistenceSerialiser serialiser) {

        // The delegate shares the view store, file store, parser and listener given here, and the
        // base class is given only the TOPIC_VIEW key type.
        super(
            new TopicViewServicesImpl(viewStore, fileStore, parser, listener),
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.TOPIC_VIEW));

        this.listener = listener;
        this.viewStore = viewStore;
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription session,
        String name,
        String specification) {
        return getPartition0ServiceRouter().callOrRoute(
            session,
            CommonServices.CREATE_TOPIC_VIEW,
            new NamedTopicViewSpecification(name, specification),
            () -> {
                // We need to know if a view has been replaced so the store is
                // used for recording if views have been created and managing
                // the state atomically.

                final TopicViewStore store = viewStore;
                // The delegate is the monitor shared with removeTopicView and recoverFromCluster,
                // so the read, compare and store sequence below cannot interleave with them.
                synchronized (getDelegate()) {
                    final TopicViewModel newView;
                    try {
                        newView = getDelegate().parseView(name, specification);
                    }
                    catch (ParseTopicViewException ex) {
                        // A parse failure becomes a normal result rather than a failed future,
                        // whereas access denial fails the future.
                        return CompletableFuture.completedFuture(TopicViewServicesImpl.parseErrorResult(ex));
                    }
                    catch (AccessDeniedException ex) {
                        final CompletableFuture<CreateTopicViewResult> cf = new CompletableFuture<>();
                        cf.completeExceptionally(ex);
                        return cf;
                    }

                    final TopicViewModel currentView = store.getView(name);
                    // A view equal to the one already stored returns success without logging,
                    // notifying or broadcasting; when nothing is stored, equals is false and the
                    // view is created.
                    if (newView.equals(currentView)) {
                        return CompletableFuture.completedFuture(TopicViewServicesImpl.createResult(currentView));
                    }

                    // Serialised once, and the same object is written to the replication log
                    // before the store changes and is then broadcast.
                    final SerialisedObject serialised = getSerializer().serialise(newView);
                    getReplicationLogger().logSerialisedObject(serialised);
                    final Pair<TopicViewModel, Set<String>> result = store.putView(newView);
                    // putView yields null when the name was new, so the listener hears a creation;
                    // otherwise it hears a replacement, given the previous view read above and the
                    // string set putView returned.
                    if (result == null) {
                        listener.onViewCreated(newView);
                    }
                    else {
                        listener.onViewReplaced(currentView, newView, result.getSecond());
                    }
                    getFileStore().add(newView);

                    getMultiplexerManager().broadcast(
                        state -> state.serialisedObject(serialised));

                    return CompletableFuture.completedFuture(TopicViewServicesImpl.createResult(newView));
                }
            });
    }

    @Override
    public List<TopicViewModel> getTopicViews() {
        return getDelegate().getTopicViews();
    }

    @Override
    public TopicViewModel getTopicView(String name) {
        return getDelegate().getTopicView(name);
    }

    @Override
    public CompletableFuture<Void> removeTopicView(SessionDescription session, String name) {
        return getPartition0ServiceRouter().callOrRoute(
            session,
            CommonServices.REMOVE_TOPIC_VIEW,
            name,
            () -> {
                synchronized (getDelegate()) {
                    // Removing an absent view completes normally with null, and nothing is logged
                    // or broadcast.
                    if (!viewStore.hasView(name)) {
                        return ConcurrencyUtilities.nullCompletedFuture();
                    }

                    // The key, made of the TOPIC_VIEW type and the name, identifies the view both
                    // in the replication log and in the broadcast removal.
                    final SerialisedKey key = new SerialisedKey(SerialisedKey.Type.TOPIC_VIEW, name);

                    getReplicationLogger().removeSerialisedObject(key);
                    // The log entry is removed before the local removal, matching create's order
                    // of log first and store second.
                    getDelegate().removeLocal(name);

                    getMultiplexerManager().broadcast(
                        state -> state.removeSerialisedObject(key));

                    return ConcurrencyUtilities.nullCompletedFuture();
                }
            });
    }

    @Override
    public boolean tryReevaluateTopicAgainstTopicView(
        ReferenceSource topic,
        String viewName,
        IBytes oldValue) {
        // Reevaluation runs on the delegate without taking its lock here.
        return getDelegate().tryReevaluateTopicAgainstTopicView(topic, viewName, oldValue);
    }

    @Override
    public boolean tryReevaluateTopicViewForAdds(String viewName) {
        return getDelegate().tryReevaluateTopicViewForAdds(viewName);
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterViews) {
        // From the first view that differs from the store onwards, the stored
        // views are removed and the cluster's views put in their place.
        synchronized (getDelegate()) {
            final Iterator<TopicViewModel> storeViews = viewStore.getViews().iterator();
            getLogger().trace("recoverFromCluster({})", clusterViews);
            // Views are matched by position. Example: with store [a, b, c] and cluster [a, x], a
            // is kept, then on x both b and c are removed and x is put. With store [a, b] and
            // cluster [a], a is kept and the loop after this removes b.
            clusterViews.forEach(clusterView -> {
                try {
                    final TopicViewModel view = getSerializer().deserialise(clusterView);
                    if (storeViews.hasNext()) {
                        final TopicViewModel storeView = storeViews.next();
                        if (!view.equals(storeView)) {
                            getDelegate().removeLocal(storeView.getName());
                            while (storeViews.hasNext()) {
                                getDelegate().removeLocal(storeViews.next().getName());
                            }
                            // After a mismatch the iterator is exhausted, so every later cluster
                            // view takes the else branch and is put.
                            getDelegate().putLocal(view);
                        }
                    }
                    else {
                        getDelegate().putLocal(view);
                    }
                    // Each cluster view that deserialises is broadcast, whether or not the local
                    // store changed.
                    getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterView));
                }
                catch (SerialisedObjectException ex) {
                    // A view that fails to deserialise is logged and skipped, and no stored view
                    // is consumed for it.
                    logError(clusterView.getKey(), ex);
                }
            });
            // Stored views beyond the end of the cluster list are removed.
            while (storeViews.hasNext()) {
                getDelegate().removeLocal(storeViews.next().getName());
            }
            getLogger().trace("recovery complete");
        }
    }
}
