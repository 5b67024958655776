package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;

/**
 * Interface between local entities like server connections and remote servers.
 */
public interface RemoteServerRegistry {
    /**
     * Register a listener for a remote server.
     *
     * @param remoteServerName the name of the remote server
     * @param remoteServerListener the listener to register
     * @return A registration that may be used to unregister the remote server listener
     */
    RemoteServerListenerRegistration registerListener(String remoteServerName, RemoteServerListener remoteServerListener);

    /**
     * Register a query handler for a remote server.
     *
     * @param remoteServerName the name of the remote server
     * @param queryHandler the query handler to register
     * @return A registration that may be used to unregister the query handler
     */
    TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(String remoteServerName, TopicRemovalStateQueryHandler queryHandler);

    /**
     * Represents a registration of a remote server listener.
     */
    interface RemoteServerListenerRegistration {
        /**
         * @return the remoteServerName this registration is for
         */
        String getServerName();

        /**
         * @return the remote server listener associated with this registration
         */
        RemoteServerListener getListener();

        /**
         * Unregister this remote server listener
         */
        void unregister();
    }

    /**
     * Represents a registration of a query handler.
     */
    interface TopicRemovalStateQueryHandlerRegistration {
        /**
         * @return the remoteServerName this registration is for
         */
        String getServerName();

        /**
         * @return the query handler associated with this registration
         */
        TopicRemovalStateQueryHandler getQueryHandler();
        /**
         * Unregister this query handler
         */
        void unregister();
    }
}
