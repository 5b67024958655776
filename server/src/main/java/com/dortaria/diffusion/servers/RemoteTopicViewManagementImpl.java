package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Provides implementation of {@link RemoteTopicViewManagement}. Internally manages
 * {@link RemoteServerTopicManager} objects to track {@link RemoteTopic} objects for each remote
 * server associated with registered {@link TopicViewModel}
 * instances.
 */
@ThreadSafe
public final class RemoteTopicViewManagementImpl implements RemoteTopicViewManagement {

    /**
     * Managers are created only under theCreationLock; lookups and removals use the concurrent map
     * directly, without the lock.
     */
    @GuardedBy("theCreationLock")
    private final Map<String, RemoteServerTopicManager> theTopicManagers = new ConcurrentHashMap<>();
    private final ReentrantLock theCreationLock = new ReentrantLock();
    private final RemoteServerTopicManagerFactory theTopicManagerFactory;
    private final RemoteServerRegistry theRemoteServerRegistry;

    /**
     * Constructor.
     *
     * @param topicManagerFactory {@link RemoteServerTopicManagerFactory} instance
     * @param remoteServerRegistry {@link RemoteServerRegistry} instance
     */
    public RemoteTopicViewManagementImpl(
        RemoteServerTopicManagerFactory topicManagerFactory,
        RemoteServerRegistry remoteServerRegistry) {
        theTopicManagerFactory = topicManagerFactory;
        theRemoteServerRegistry = remoteServerRegistry;
    }

    @Override
    public void onRemoteTopicViewAdded(TopicViewModel topicView) {
        // The view must name a server. The manager for that server is created on the first view
        // added for it.
        getOrCreateTopicManager(topicView.getServerName().get()).addRemoteTopicView(topicView);
    }

    @Override
    public void onRemoteTopicViewRemoved(
        TopicViewModel topicView,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove) {

        // No manager means no view was ever added for this server, so there is nothing to remove.
        RemoteServerTopicManager topicManager = theTopicManagers.get(topicView.getServerName().get());

        if (topicManager != null) {
            removeRemoteTopicViewFromManager(
                topicManager,
                topicView.getName(),
                sourceMappings,
                toRemove);
        }
    }

    @Override
    public void onRemoteTopicViewReplaced(
        TopicViewModel oldView,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove,
        ReferenceSourceMappings sourceMappings,
        TopicViewContextFactory contextFactory) {

        final String oldServerName = oldView.getServerName().get();
        final RemoteServerTopicManager oldTopicManager = theTopicManagers.get(oldServerName);
        // A replaced view must have been added earlier, so its server already has a manager.
        assert oldTopicManager != null;

        final String newServerName = newView.getServerName().get();
        if (oldServerName.equals(newServerName)) {
            oldTopicManager.replaceRemoteTopicView(newView, sourceMappings, toRemove, contextFactory);
        } else {
            // The server changed, so the view is removed from the old manager first. That manager
            // is disposed if this was its last view, and then the view is inserted into the new
            // server's manager.
            removeRemoteTopicViewFromManager(oldTopicManager, oldView.getName(), sourceMappings, toRemove);
            getOrCreateTopicManager(newServerName).insertRemoteTopicView(newView, contextFactory);
        }
    }

    @Override
    public void onRemoteTopicViewInserted(TopicViewModel newView, TopicViewContextFactory contextFactory) {
        getOrCreateTopicManager(newView.getServerName().get()).insertRemoteTopicView(newView, contextFactory);
    }

    @Override
    public void reevaluateRemoteTopicViewForAdds(TopicViewModel topicView) {
        final RemoteServerTopicManager manager = theTopicManagers.get(topicView.getServerName().get());
        if (manager != null) {
            manager.reevaluateTopicViewForAdds(topicView);
        }
    }

    @Override
    public RemoteTopic getRemoteTopic(String serverName, String topicPath) {
        final RemoteServerTopicManager manager = theTopicManagers.get(serverName);
        return manager != null ? manager.getRemoteTopic(topicPath) : null;
    }

    @Override
    public RemoteTopic getRemoteTopic(String serverName, int topicId) {
        final RemoteServerTopicManager manager = theTopicManagers.get(serverName);
        return manager != null ? manager.getRemoteTopic(topicId) : null;
    }

    /**
     * Removes a remote topic view from a remote server topic manager. Removes
     * manager from registry if it is now empty.
     *
     * @param topicManager the {@link RemoteServerTopicManager} to remove from
     * @param viewName name of the view
     * @param sourceMappings {@link ReferenceSourceMappings} containing mappings from a view to its source
     *            for each sub-view of the view being removed
     * @param toRemove {@link Consumer} that accepts one or many {@link ReferenceTopic} objects
     */
    private void removeRemoteTopicViewFromManager(
        RemoteServerTopicManager topicManager,
        String viewName,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove) {
        if (topicManager.removeRemoteTopicView(viewName, sourceMappings, toRemove)) {
            // last topic view for this server, so clean up
            if (theTopicManagers.remove(topicManager.getServerName(), topicManager)) {
                topicManager.dispose();
            }
        }
    }

    /**
     * Lazily creates and adds a new {@link RemoteServerTopicManager} to the registry if not
     * already present.
     * @param serverName name of the server
     * @return a {@link RemoteServerTopicManager} instance
     */
    private RemoteServerTopicManager getOrCreateTopicManager(final String serverName) {
        // Fast path
        RemoteServerTopicManager topicManager = theTopicManagers.get(serverName);
        if (topicManager != null) {
            return topicManager;
        }

        // Several threads can miss the fast path at once. The lock and computeIfAbsent together
        // make sure only one manager is created and registered per server.
        theCreationLock.lock();
        try {
            return theTopicManagers.computeIfAbsent(
                serverName,
                key -> {
                    final RemoteServerTopicManager newManager =
                        theTopicManagerFactory.createRemoteServerTopicManager(key);
                    // The manager is registered inside the mapping function, so it is registered
                    // exactly once and before any lookup can return it.
                    newManager.register(theRemoteServerRegistry);
                    return newManager;
                });
        } finally {
            theCreationLock.unlock();
        }
    }
}
