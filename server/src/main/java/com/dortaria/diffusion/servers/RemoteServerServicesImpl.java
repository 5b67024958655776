/*
 * Keeps the configured remote server definitions in a name-keyed map guarded by a fair lock, and
 * mirrors each change into a file store and a remote server manager. start restores the
 * definitions from the file store once and passes them to the manager as one batch, and stop shuts
 * the manager down. createRemoteServer, removeRemoteServer, checkRemoteServer and
 * registerSecondaryAcceptor wait at most theLockTimeout for the lock and report a timeout through
 * their returned future, while removeLocal and replaceLocal wait for the lock without limit.
 * Before storing a new definition, creation checks its URLs and fills in any missing secondary
 * connection options from per-type defaults, range-checking each option with a validator.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServerExistsException;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryAcceptor;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryInitiator;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Provides a means to create and manage "remote servers".
 *
 */
@ThreadSafe
public class RemoteServerServicesImpl implements
    RemoteServerServices,
    ReplaceableReplicableServices<RemoteServerDefinition> {
    /**
     * Default option values for a secondary initiator, held as strings; any options the client
     * supplies are laid over a copy of this map.
     */
    static final Map<ConnectionOption, String> DEFAULT_SECONDARY_INITIATOR_OPTIONS;
    /**
     * Holds the initiator defaults minus the reconnection timeout, recovery buffer size and retry
     * delay, leaving five entries.
     */
    static final Map<ConnectionOption, String> DEFAULT_SECONDARY_ACCEPTOR_OPTIONS;
    /**
     * One hour in milliseconds (3,600,000), used as the upper bound for the connection and write
     * timeouts.
     */
    static final long MAXIMUM_TIMEOUT;
    /**
     * Validator for each of the eight options. The secondary validators dereference the lookup for
     * every supplied key, so each option a client can send needs an entry here.
     */
    private static final Map<ConnectionOption, ConnectionOptionValidator> OPTION_VALIDATORS;
    /**
     * Shared result returned by checkRemoteServer when no definition has the requested name.
     */
    static final CheckRemoteServerResult CHECK_MISSING;

    static {
        // Sized for the eight defaults put below.
        final Map<ConnectionOption, String> map = // NOSONAR non-literals used as keys
            new HashMap<>(8);

        map.put(ConnectionOption.CONNECTION_TIMEOUT, Integer.toString(2000));
        map.put(ConnectionOption.INPUT_BUFFER_SIZE, "1048576");
        map.put(ConnectionOption.MAXIMUM_QUEUE_SIZE, "10000");
        map.put(ConnectionOption.OUTPUT_BUFFER_SIZE, "1048576");
        map.put(ConnectionOption.RECONNECTION_TIMEOUT, Integer.toString(60000));
        map.put(ConnectionOption.RECOVERY_BUFFER_SIZE, "10000");
        map.put(ConnectionOption.RETRY_DELAY, "1000");
        map.put(ConnectionOption.WRITE_TIMEOUT, Integer.toString(2000));

        // Wrapped as unmodifiable so the shared defaults cannot change; the validators copy them
        // into a fresh HashMap before laying client options over them.
        DEFAULT_SECONDARY_INITIATOR_OPTIONS = Collections.unmodifiableMap(map);
        final Map<ConnectionOption, String> map1 = // NOSONAR
            new HashMap<>(DEFAULT_SECONDARY_INITIATOR_OPTIONS);
        // The acceptor map starts as a mutable copy of the initiator defaults, and these three
        // keys are then removed from it.
        map1.remove(ConnectionOption.RECONNECTION_TIMEOUT);
        map1.remove(ConnectionOption.RECOVERY_BUFFER_SIZE);
        map1.remove(ConnectionOption.RETRY_DELAY);
        DEFAULT_SECONDARY_ACCEPTOR_OPTIONS = Collections.unmodifiableMap(map1);
        // Converting 1 hour to milliseconds gives 3,600,000.
        MAXIMUM_TIMEOUT = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
        OPTION_VALIDATORS = new HashMap<>(8);
        // Both timeouts must lie in 1..3,600,000 inclusive, so a zero timeout is rejected.
        OPTION_VALIDATORS.put(ConnectionOption.CONNECTION_TIMEOUT,
            new ConnectionOptionValidator(ConnectionOption.CONNECTION_TIMEOUT, 1, MAXIMUM_TIMEOUT));
        // Both buffer sizes must be at least 1024, and the queue size at least 100.
        OPTION_VALIDATORS.put(ConnectionOption.INPUT_BUFFER_SIZE,
            new ConnectionOptionValidator(ConnectionOption.INPUT_BUFFER_SIZE, 1024, Integer.MAX_VALUE));
        OPTION_VALIDATORS.put(ConnectionOption.MAXIMUM_QUEUE_SIZE,
            new ConnectionOptionValidator(ConnectionOption.MAXIMUM_QUEUE_SIZE, 100, Integer.MAX_VALUE));
        OPTION_VALIDATORS.put(ConnectionOption.OUTPUT_BUFFER_SIZE,
            new ConnectionOptionValidator(ConnectionOption.OUTPUT_BUFFER_SIZE, 1024, Integer.MAX_VALUE));

        // These three options accept zero, unlike the timeouts.
        OPTION_VALIDATORS.put(ConnectionOption.RECONNECTION_TIMEOUT,
            new ConnectionOptionValidator(ConnectionOption.RECONNECTION_TIMEOUT, 0, Integer.MAX_VALUE));
        OPTION_VALIDATORS.put(ConnectionOption.RECOVERY_BUFFER_SIZE,
            new ConnectionOptionValidator(ConnectionOption.RECOVERY_BUFFER_SIZE, 0, Integer.MAX_VALUE));
        OPTION_VALIDATORS.put(ConnectionOption.RETRY_DELAY,
            new ConnectionOptionValidator(ConnectionOption.RETRY_DELAY, 0, Integer.MAX_VALUE));
        OPTION_VALIDATORS.put(ConnectionOption.WRITE_TIMEOUT,
            new ConnectionOptionValidator(ConnectionOption.WRITE_TIMEOUT, 1, MAXIMUM_TIMEOUT));
        CHECK_MISSING = new CheckRemoteServerResultImpl(ConnectionState.MISSING, "");
    }

    /**
     * Definitions for all the configured remote servers.
     */
    @GuardedBy("theServersLock")
    private final Map<String, RemoteServerDefinition> theRemoteServers = new ConcurrentHashMap<>();

    /**
     * Lock to protect {@link #theRemoteServers} map. A fair lock is used.
     */
    private final ReentrantLock theServersLock = new ReentrantLock(true);

    /**
     * The remote server manager.
     */
    private final RemoteServerManager theRemoteServerManager;

    /**
     * To store remote servers on disk.
     */
    private final RemoteServerFileStore theFileStore;

    /**
     * Longest wait in milliseconds for the lock in tryLock.
     */
    private final long theLockTimeout;
    
    /**
     * Flipped with compareAndSet so that start and stop act only on a real change of state.
     */
    private final AtomicBoolean thisIsStarted = new AtomicBoolean(false);

    
    /**
     * Constructor.
     *
     * @param remoteServerManager the manager
     * @param fileStore for storing remote servers
     */
    public RemoteServerServicesImpl(RemoteServerManager remoteServerManager, RemoteServerFileStore fileStore) {
        // Uses the default LOCK_TIMEOUT of 5000 ms.
        this(remoteServerManager, fileStore, LOCK_TIMEOUT);
    }
    
    /**
     * Constructor specifying lock timeout.
     *
     * @param lockTimeout timeout in ms for the lock
     */
    RemoteServerServicesImpl(RemoteServerManager remoteServerManager, RemoteServerFileStore fileStore, long lockTimeout) {
        theRemoteServerManager = remoteServerManager;
        theFileStore = fileStore;
        theLockTimeout = lockTimeout;
    }
    
    /**
     * Start the service.
     */
    @Override
    public final void start() {
        // Only the first start after construction, or after a stop, restores anything. Restoring
        // again after a stop puts each definition back under its name, replacing any entry of the
        // same name.
        if (thisIsStarted.compareAndSet(false, true)) {
            final List<RemoteServerDefinition> remoteServers = new ArrayList<>();
            
            // Waits for the lock without a timeout, because the restore must not be skipped.
            lock();
            try {
                // The callback both fills the map and collects the batch, so the map and the
                // manager receive the same definitions.
                theFileStore.restore(remoteServer -> {
                    theRemoteServers.put(remoteServer.getName(), remoteServer);
                    remoteServers.add(remoteServer);
                });
                // This runs while the lock is held. The manager gets every restored definition in
                // one batch, in the order the file store supplied them.
                theRemoteServerManager.loadRemoteServers(remoteServers);
            } finally {
                unlock();
            }
        }
    }
    
    /**
     * Stop the service.
     */
    @Override
    public final void stop() {
        // Only the manager is shut down; the map and file store keep their definitions.
        if (thisIsStarted.compareAndSet(true, false)) {
            theRemoteServerManager.shutDown();
        }
    }
    
    /**
     *  @see RemoteServerServices#createRemoteServer(SessionDescription, RemoteServerDefinition) 
     */
    @Override
    public CompletableFuture<CreateRemoteServerResult> createRemoteServer(SessionDescription session, RemoteServerDefinition remoteServer) {
        // If the lock is not obtained within theLockTimeout, or the wait is interrupted, the
        // caller gets a future failed with a CancellationException.
        if (tryLock()) {
            try {
                // Validation runs first, so an invalid or duplicate definition never reaches the
                // map, the store or the manager.
                final RemoteServerDefinition newServer = validateRemoteServer(remoteServer);
                putNewServer(newServer);
                return CompletableFuture.completedFuture(CreateRemoteServerResult.success(newServer));
            } catch (RemoteServerExistsException ex) {
                final CompletableFuture<CreateRemoteServerResult> cf = new CompletableFuture<>();
                cf.completeExceptionally(ex);
                return cf;
            } catch (ErrorReportsException ex) {
                return CompletableFuture.completedFuture(CreateRemoteServerResult.errors(ex.getReports()));
            } finally {
                // Runs on every return path, including the two catch branches.
                unlock();
            }
        } else {
            return CompletableFuture.failedFuture(cancellationException());
        }
    }

    /**
     * Validate a remote server.
     * 
     * @param remoteServer the server to be validated
     * @return the modified server
     * @throws RemoteServerExistsException if a server with the same name exists
     * @throws ErrorReportsException if the remote server is invalid
     */
    @GuardedBy("caller")
    protected final RemoteServerDefinition validateRemoteServer(RemoteServerDefinition remoteServer) throws RemoteServerExistsException, ErrorReportsException {
        // Checked under the caller's lock, so no other create can add the same name between this
        // check and putNewServer.
        final String name = remoteServer.getName();
        
        if (theRemoteServers.containsKey(name)) {
            throw new RemoteServerExistsException("Remote server named '" + name + "' already exists");
        }

        // A primary initiator is returned as given, while the secondary types are returned with
        // their options replaced by the merged and validated map.
        switch (remoteServer.getType()) {
            case PRIMARY_INITIATOR:
                return validatePrimaryInitiator(remoteServer);
            case SECONDARY_ACCEPTOR:
                return remoteServer.withOptions(validateSecondaryAcceptor(remoteServer));
            case SECONDARY_INITIATOR:
                return remoteServer.withOptions(validateSecondaryInitiator(remoteServer));
            default:
                // Reached for any type other than these three, with an empty report list.
                throw new ErrorReportsException("Unknown type", Collections.emptyList());
        }

    }

    /**
     * Collects every problem instead of stopping at the first: each URL that DiffusionURI.parse
     * rejects adds one report, and the retry delay is checked against 0..Integer.MAX_VALUE. For
     * example, a retry delay of -1 adds "... is less than minimum of 0".
     */
    private static RemoteServerDefinition validatePrimaryInitiator(RemoteServerDefinition primaryInitiator) throws ErrorReportsException {
        final List<ErrorReport> errors = new ArrayList<>();
        
        for (final String url: primaryInitiator.getUrls()) {
            try {
                DiffusionURI.parse(url);
            } catch (IllegalArgumentException ex) {
                errors.add(new ErrorReportImpl("Url " + url + " is invalid"));
            }
        }
        
        OPTION_VALIDATORS
            .get(ConnectionOption.RETRY_DELAY)
            .validate(Integer.toString(primaryInitiator.getRetryDelay()), errors);
        
        if (!errors.isEmpty()) {
            throw new ErrorReportsException("Validation Errors", errors);
        }
        return primaryInitiator;
    }
    
    /**
     * Parses the single URL and then lays the supplied options over the initiator defaults.
     */
    private static Map<ConnectionOption, String> validateSecondaryInitiator(SecondaryInitiator secondaryInitiator) throws ErrorReportsException {
        final List<ErrorReport> errors = new ArrayList<>();
        
        final String url = secondaryInitiator.getUrl();
        try {
            DiffusionURI.parse(url);
        } catch (IllegalArgumentException ex) {
            errors.add(new ErrorReportImpl("Url " + url + " is invalid"));
        }
        
        // For example, supplying only WRITE_TIMEOUT "0500" gives a map with WRITE_TIMEOUT "500"
        // and the other seven defaults unchanged.
        final Map<ConnectionOption, String> options = new HashMap<>(DEFAULT_SECONDARY_INITIATOR_OPTIONS);
        
        // Each supplied value is replaced with its validator's result, so the stored values are
        // normalised; when a value fails, its errors make the method throw and the map is
        // discarded.
        secondaryInitiator.getConnectionOptions().forEach((k,v) -> options.put(k, OPTION_VALIDATORS.get(k).validate(v, errors)));
        
        if (!errors.isEmpty()) {
            throw new ErrorReportsException("Validation Errors", errors);
        }
        return options;
    }
    
    /**
     * Works like the initiator check, but without a URL and starting from the five acceptor
     * defaults. A supplied key outside those defaults, such as RETRY_DELAY, is still validated and
     * added.
     */
    private static Map<ConnectionOption, String> validateSecondaryAcceptor(SecondaryAcceptor secondaryAcceptor) throws ErrorReportsException {
        final List<ErrorReport> errors = new ArrayList<>();
        
        final Map<ConnectionOption, String> options = new HashMap<>(DEFAULT_SECONDARY_ACCEPTOR_OPTIONS);
        
        secondaryAcceptor.getConnectionOptions().forEach((k,v) -> options.put(k, OPTION_VALIDATORS.get(k).validate(v, errors)));
        
        if (!errors.isEmpty()) {
            throw new ErrorReportsException("Validation Errors", errors);
        }
        return options;
    }
    
    /**
     * Creates a new server without checking that it's valid. There is an assumption that no server already exists with
     * the same name.
     * 
     * @param server the server to create.
     */
    @GuardedBy("caller")
    protected final void putNewServer(RemoteServerDefinition server) {
        // The caller must hold the lock. The update order is map, then file store, then manager.
        theRemoteServers.put(server.getName(), server);
        theFileStore.add(server);
        theRemoteServerManager.newRemoteServer(server);
    }
    
    /**
     *  @see RemoteServerServices#removeRemoteServer(SessionDescription, String) 
     */
    @Override
    public CompletableFuture<Void> removeRemoteServer(SessionDescription session, String name) {
        if (tryLock()) {
            try {
                // Removing a name that does not exist does nothing, and the future still completes
                // successfully.
                remove(name);
                return ConcurrencyUtilities.nullCompletedFuture();
            } finally {
                unlock();
            }
        } else {
            return CompletableFuture.failedFuture(cancellationException());
        }
    }

    private void remove(String name) {
        // The store and the manager are touched only when an entry was actually removed.
        if (theRemoteServers.remove(name) != null) {
            theFileStore.remove(name);
            theRemoteServerManager.removeRemoteServer(name);
        }
    }
    
    @Override
    public void removeLocal(String name) {
        // Waits for the lock without a timeout, unlike removeRemoteServer.
        lock();
        try {
            remove(name);
        } finally {
            unlock();
        }
    }
    
    /**
     * Test if a remote server exists with this name. The caller should have acquired the lock.
     * 
     * @param name the name to test
     * @return TRUE if the name is taken
     */
    @GuardedBy("caller")
    protected final boolean hasRemoteServer(String name) {
        return theRemoteServers.containsKey(name);
    }

    @Override
    public final void replaceLocal(RemoteServerDefinition server) {
        lock();
        try {
            // compute runs atomically for this key. For an equal existing definition, nothing is
            // sent to the store or manager. For a different one, the old entry is removed from
            // both before the new one is added. For a new name, the definition is only added. The
            // returned value leaves the passed instance in the map in every case.
            theRemoteServers.compute(server.getName(), (k,v) -> {
                if (v != null) {
                    if (!v.equals(server)) {
                        theFileStore.remove(k);
                        theRemoteServerManager.removeRemoteServer(k);
                        theFileStore.add(server);
                        theRemoteServerManager.newRemoteServer(server);
                    }
                } else {
                    theFileStore.add(server);
                    theRemoteServerManager.newRemoteServer(server);
                }
                return server;
            });
        } finally {
            unlock();
        }
    }

    /**
     * The caller should have acquired the lock.
     * 
     * @return A list of the names of all the existing remote servers.
     */
    protected final List<String> getRemoteServerNames() {
        // Returns a copy, so the caller can keep using the list after the lock is released.
        return new ArrayList<>(theRemoteServers.keySet());
    }

    /** 
     *  @see RemoteServerServices#getRemoteServers() 
     */
    @Override
    public final List<RemoteServer> getRemoteServers() {
        // Reads without the lock; iterating a ConcurrentHashMap does not throw on concurrent
        // changes, but the list may or may not reflect them.
        final List<RemoteServer> servers = new ArrayList<>(theRemoteServers.size());
        theRemoteServers.values().forEach(server -> servers.add(RemoteServerImpl.create(server)));
        return servers;
    }

    /**
     * Protected getter for associated fields.
     * 
     * @return the file store
     */
    protected final RemoteServerFileStore getFileStore() {
        return theFileStore;
    }
    
    /**
     * @see RemoteServerServices#checkRemoteServer(CheckRemoteServerRequest) 
     */
    @Override
    public final CompletableFuture<CheckRemoteServerResult> checkRemoteServer(CheckRemoteServerRequest request) {
        // A lock timeout here gives a normally completed FAILED result rather than a failed
        // future, unlike the other client operations.
        if (tryLock()) {
            try {
                final String remoteServerName = request.remoteServerName();

                if (hasRemoteServer(remoteServerName)) {
                    // The manager's future is returned as it is. The lock is released when this
                    // call returns, not when that future completes.
                    return theRemoteServerManager.checkRemoteServer(remoteServerName, request.retry());
                } else {
                    return CompletableFuture.completedFuture(CHECK_MISSING);
                }
            } finally {
                unlock();
            }
        } else {
            return CompletableFuture.completedFuture(new CheckRemoteServerResultImpl(ConnectionState.FAILED, "Timed out waiting for lock or request interrupted"));
        }
    }

    /**
     * @see RemoteServerServices#registerSecondaryAcceptor(com.dortaria.diffusion.clients.InternalClient,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(InternalClient internalClient, String serverName, String requestId) {
        if (tryLock()) {
            try {
                final RemoteServerDefinition remoteServer = theRemoteServers.get(serverName);
                // Only a definition of type PRIMARY_INITIATOR accepts a secondary acceptor. A
                // missing name or any other type gives a CancellationException naming the server.
                if (remoteServer != null && remoteServer.getType() == Type.PRIMARY_INITIATOR) {
                    return theRemoteServerManager.registerSecondaryAcceptor(internalClient, serverName, requestId);
                } else {
                    final CompletableFuture<Void> cf = new CompletableFuture<>();
                    cf.completeExceptionally(new CancellationException("Primary initiator '" + serverName + "' does not exist"));
                    return cf;
                }
            } finally {
                unlock();
            }
        } else {
            return CompletableFuture.failedFuture(cancellationException());
        }
    }

    /** The default timeout in ms to use for acquiring the lock.
     */
    protected static final long LOCK_TIMEOUT = 5000L;
    
    /**
     * Acquires the remote servers lock. This method should always be followed by a try-finally block as follows:
     * <pre>
     * lock();
     * try {
     *   ...
     * } finally {
     *   unlock();
     * }
     * </pre>
     */
    protected final void lock() {
        // Blocks until the lock is free and cannot be interrupted; callers must pair it with
        // unlock in a finally block.
        theServersLock.lock();
    }

    /**
     * Attempts to acquire the remote servers lock within the configured lock timeout.
     *
     * @return {@code true} if lock was acquired, otherwise {@code false}
     */
    protected final boolean tryLock() {
        try {
            // The timed tryLock keeps the lock's fair ordering, so waiting threads are served
            // roughly in arrival order.
            return theServersLock.tryLock(theLockTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so code further up the stack can still see it; the false
            // result makes callers report a timeout or interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Releases the remote servers lock. Note that the lock must already be held.
     * @throws IllegalMonitorStateException if not owned by this thread.
     */
    protected final void unlock() {
        // Must be called by the thread that holds the lock, once for each acquisition.
        theServersLock.unlock();
    }

    /**
     * A new exception is created on each call; its message covers both a timeout and an
     * interruption.
     */
    private static CancellationException cancellationException() {
        return new CancellationException("Request timed out or interrupted");
    }

    /**
     * Used to validate the connection options for a secondary connection.
     *
     */
    private static final class ConnectionOptionValidator {
        /**
         * Option name, used only to prefix error messages.
         */
        private final ConnectionOption option;
        /**
         * Both bounds are inclusive.
         */
        private final long min;
        private final long max;

        private ConnectionOptionValidator(ConnectionOption option, long min, long max) {
            this.option = option;
            this.min = min;
            this.max = max;
        }
        
        /**
         * Checks run in the order not numeric, below min, above max, so each value adds at most
         * one report. On success it returns the parsed value printed again, so "+10" becomes "10";
         * on failure it returns the input unchanged. For example, "512" for INPUT_BUFFER_SIZE adds
         * "is less than minimum of 1024".
         */
        private String validate(String value, List<ErrorReport> errors) {
            final long longValue;
            
            try {
                longValue = Long.parseLong(value);
            } catch (NumberFormatException ex) {
                errors.add(error(value, " is not numeric"));
                return value; // This will not be used if there are errors.
            }
            
            if (longValue < min) {
                errors.add(error(value, " is less than minimum of " + min));
                return value; // This will not be used if there are errors.
            }
            
            if (longValue > max) {
                errors.add(error(value, " is greater than maximum of " + max));
                return value; // This will not be used if there are errors.
            }
            
            return Long.toString(longValue);
        }
        
        private ErrorReport error(String value, String message) {
            // The message is the option's string form, the quoted value, then the suffix, for
            // example "... value 'abc' is not numeric".
            return new ErrorReportImpl(option + " value '" + value + "'" + message);
        }
    }
}
