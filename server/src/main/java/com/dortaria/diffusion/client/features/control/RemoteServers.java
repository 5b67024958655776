package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.List;
import java.util.Map;

/**
 * The remote servers feature: definitions of connections from this server to others, and from
 * others to this one.
 */
public interface RemoteServers {

    /**
     * A remote server definition.
     */
    interface RemoteServer {

        /**
         * @return the name
         */
        String getName();

        /**
         * @return the kind of remote server
         */
        Type getType();


        /**
         * The kinds of remote server.
         */
        enum Type {
            /** This server connects to the remote server and takes its topics. */
            SECONDARY_INITIATOR,
            /** The remote server connects to this one, which takes its topics. */
            SECONDARY_ACCEPTOR,
            /** This server connects to the remote server, which takes this server's topics. */
            PRIMARY_INITIATOR
        }

        /**
         * Options of the connection to a remote server.
         */
        enum ConnectionOption {
            /** Reconnection timeout, in milliseconds. */
            RECONNECTION_TIMEOUT,
            /** Delay between connection attempts, in milliseconds. */
            RETRY_DELAY,
            /** Size of the recovery buffer, in messages. */
            RECOVERY_BUFFER_SIZE,
            /** Input buffer size, in bytes. */
            INPUT_BUFFER_SIZE,
            /** Output buffer size, in bytes. */
            OUTPUT_BUFFER_SIZE,
            /** Maximum size of the queue, in messages. */
            MAXIMUM_QUEUE_SIZE,
            /** Connection timeout, in milliseconds. */
            CONNECTION_TIMEOUT,
            /** Write timeout, in milliseconds. */
            WRITE_TIMEOUT,
            /** Time to retry one server before switching to the next, in milliseconds. */
            RETRY_TIME_BEFORE_SWITCH
        }

        /**
         * Builds remote server definitions.
         *
         * @param <B> the builder type
         */
        interface RemoteServerBuilder<B extends RemoteServerBuilder<B>> {
        }
    }

    /**
     * A remote server whose topics this server takes.
     */
    interface SecondaryServer extends RemoteServer {

        /**
         * @return the principal of the session with the remote server
         */
        String getPrincipal();

        /**
         * @return the credentials of the session with the remote server
         */
        Credentials getCredentials();

        /**
         * @return the options of the connection
         */
        Map<RemoteServer.ConnectionOption, String> getConnectionOptions();

        /**
         * @return the topic selector expression of the missing topic notifications to pass on,
         *         or null for none
         */
        String getMissingTopicNotificationFilter();

    }

    /**
     * A secondary server that this server connects to.
     */
    interface SecondaryInitiator extends SecondaryServer {

        /**
         * @return the URL of the remote server
         */
        String getUrl();

    }

    /**
     * A secondary server that connects to this server.
     */
    interface SecondaryAcceptor extends SecondaryServer {

        /**
         * @return the host name of the primary server that connects
         */
        String getPrimaryHostName();

    }

    /**
     * A remote server that this server connects to and gives its topics.
     */
    interface PrimaryInitiator extends RemoteServer {

        /**
         * @return the URLs of the servers to connect to, tried in turn
         */
        List<String> getUrls();

        /**
         * @return the delay between connection attempts, in milliseconds
         */
        int getRetryDelay();

    }

    /**
     * The result of checking a remote server's connection.
     */
    interface CheckRemoteServerResult {

        /**
         * @return the state of the connection
         */
        ConnectionState getConnectionState();

        /**
         * @return why the connection failed, or an empty string
         */
        String getFailureMessage();


        /**
         * The states of a remote server's connection.
         */
        enum ConnectionState {
            /** Not in use. */
            INACTIVE,
            /** Connected. */
            CONNECTED,
            /** Trying to connect again. */
            RETRYING,
            /** Failed to connect. */
            FAILED,
            /** No such remote server. */
            MISSING
        }
    }

    /**
     * Thrown when a remote server with the same name exists.
     */
    class RemoteServerExistsException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public RemoteServerExistsException(String message) {
            super(message);
        }
    }
}
