package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.dispatcher.Dispatcher;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * Interface for secondary server links.
 */
interface RemoteServerSecondaryLink extends RemoteServerLink, TopicRemovalStateQueryHandler {

    /**
     * Register a remote server listener with this link.
     *
     * If an existing listener has the same {@link RemoteServerListener#getName() name},
     * that listener is removed and notified via {@code onUnregistered},
     * and the new listener is added to the back of the notification queue,
     * and no connection state notification is made.
     * <P>
     * This call brings the link into the connected state if it was in the inactive state prior to the call.
     * <P>
     * The listener will remain registered with the link until it is either
     * explicitly unregistered using {@link #unregisterListener(RemoteServerListener)}, or
     * the remote server definition is updated or removed. <B>Note</B> that, in the case of updating the
     * definition, existing listeners are not replaced by new listeners; even if the new listener
     * has the same {@link RemoteServerListener#getName()} as an existing listener.
     *
     * @param listener the listener registration
     * @param dispatcher runs the notifications of the listener
     * @return a previous listener with same {@link RemoteServerListener#getName()} as new listener.
     */
    RemoteServerRegistry.RemoteServerListenerRegistration registerListener(
        RemoteServerRegistry.RemoteServerListenerRegistration listener,
        Dispatcher<Runnable> dispatcher);

    /**
     * Remove a remote server listener from this link.
     * <P>
     * This does not cause the link to change state.
     *
     * @param listener the listener to remove.
     */
    void unregisterListener(RemoteServerListener listener);

    /**
     * Register a {@link TopicRemovalStateQueryHandler} with this link.
     *
     * Can be called with null in order to unregister the current handler, if any.
     * <P>
     * The handler (if non-null) will remain registered with the link until it is either
     * explicitly unregistered using {@link #unregisterTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler)},
     * or the remote server definition is updated or removed.
     *
     * @param handler the handler registration
     */
    RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration handler);

    /**
     * This removes the given handler. The current registration can also be cleared by registering
     * null, as described above.
     */
    void unregisterTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler);

    /**
     * Returns the registration currently set through registerTopicRemovalStateQueryHandler.
     */
    RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration getTopicRemovalStateQueryHandler();

    /**
     * Notify this link that the remote server is being removed. Returns a list of any registered listeners.
     *
     * @return list of removed listeners.
     */
    List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval();

    /**
     * Checks if this link would notify a missing topic notification for a given
     * {@link InternalTopicSelector}.
     *
     * @param selector the target selector.
     *
     * @return true if a missing topic could potentially be received.
     */
    boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector);

    /**
     * Gives the notifier used for a session and selector. It pairs with
     * wouldNotifyMissingTopicsFor, which says whether this link could notify a missing topic for
     * that selector at all.
     */
    MissingTopicNotifier getMissingTopicNotifier(SessionId sessionId, InternalTopicSelector selector);

}
