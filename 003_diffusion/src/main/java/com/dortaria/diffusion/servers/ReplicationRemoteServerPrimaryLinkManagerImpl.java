/*
 * Gates the inherited primary link management on whether this server is cluster master, tracked by
 * the lock-guarded flag thisIsMaster. The flag is set in start() when setDelegate(this) returns
 * true, and later changed by the partition0Gained and partition0Lost callbacks. Each of those
 * paths schedules activate or deactivate on the executor instead of running it inline. The
 * overridden activate, deactivate, startLink and registerSecondaryAcceptor recheck the flag under
 * the same lock, so a task queued before a role change does nothing once the role has changed.
 * Paired log helpers emit at most one becomes-master message per gain and one loses-master message
 * per loss.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The primary link manager used with replication.
 * <p>
 * Links are only activated while this server is the master, that is while it
 * holds partition 0 of the cluster.
 */
@ThreadSafe
public final class ReplicationRemoteServerPrimaryLinkManagerImpl
  extends RemoteServerPrimaryLinkManagerImpl
  implements ReplicationRemoteServerPrimaryLinkManager,
              RemoteServerClustering.Delegate {
  private static final Logger LOG =
      I18nLogger.getLogger(ReplicationRemoteServerPrimaryLinkManagerImpl.class);
  private final RemoteServerClustering theRemoteServerClustering;
  private final ReadinessConditions theReadinessConditions;

  /**
   * Read and written only inside synchronized blocks or methods on this object; the link operation
   * overrides all branch on it.
   */
  @GuardedBy("this")
  private boolean thisIsMaster = false;

  /**
   * Pairs the "becomes master" and "loses master" log messages so each is logged once per
   * transition. A loss is only logged if a gain was logged first. It is atomic, although every
   * update is made while holding the lock.
   */
  private final AtomicBoolean thisHasLoggedBecomesMaster = new AtomicBoolean(false);

  /**
   * Constructor.
   */
  public ReplicationRemoteServerPrimaryLinkManagerImpl(
      ConnectorManager connectorManager,
      ClientSessions clientSessions,
      CommonThreadPools serverThreadPools,
      NetworkContextPool networkContexts,
      InternalServerConfig serverConfig,
      ReversePrimaryConnector reverseConnector,
      LicenceQuery licence,
      RemoteServerClustering remoteServerClustering,
      ReadinessConditions readinessConditions) {

    super(
        connectorManager, clientSessions, serverThreadPools,
        networkContexts, serverConfig, reverseConnector, licence);
    theRemoteServerClustering = remoteServerClustering;
    theReadinessConditions = readinessConditions;
  }

  /**
   * Constructor using a supplied link factory and executor.
   */
  /* package */ ReplicationRemoteServerPrimaryLinkManagerImpl(
      RemoteServerPrimaryLinkFactory linkFactory,
      ScheduledExecutorService executor,
      ClientSessions clientSessions,
      RemoteServerClustering remoteServerClustering,
      ReadinessConditions readinessConditions) {

    super(linkFactory, clientSessions, executor);
    theRemoteServerClustering = remoteServerClustering;
    theReadinessConditions = readinessConditions;
  }

  @Override
  public synchronized void start() {
    super.start();
    // Only a true result from setDelegate makes this server master at start; otherwise the flag
    // stays false until partition0Gained runs. Logging is skipped when no links exist yet, and
    // load() or add() logs later once links arrive.
    if (theRemoteServerClustering.setDelegate(this)) {
      if (hasLinks()) {
        logBecomesMaster();
      }
      thisIsMaster = true;
      // Zero-delay scheduling runs activate on the executor; by then partition0Lost may have
      // cleared the flag, which activate checks again.
      schedule(this::activate, 0);
    }
  }

  @Override
  public void load(List<RemoteServers.PrimaryInitiator> primaryInitiators) {
    // The inherited load runs before this object's lock is taken; the lock is then held only to
    // read the flag and log.
    super.load(primaryInitiators);
    synchronized (this) {
      // Covers start() having made this server master while it had no links, in which case no
      // becomes-master message was logged then.
      if (thisIsMaster && hasLinks()) {
        logBecomesMaster();
      }
    }
  }

  @Override
  @GuardedBy("caller")
  protected boolean isReadyToStart() {
    // Ready once the restored-configuration future has completed; isDone is true whether it
    // completed normally or exceptionally.
    return theReadinessConditions
      .clusterConfigurationRestored()
      .future()
      .isDone();
  }

  /* (non-Javadoc)
   * @see com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManagerImpl#stop()
   */
  @Override
  public synchronized void stop() {
    super.stop();
    // Logs the loss only if a gain was logged, then clears the flag so any activate still queued
    // on the executor does nothing.
    logLosesMaster();
    thisIsMaster = false;
  }

  /* (non-Javadoc)
   * @see com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManagerImpl#add(com.dortaria.diffusion.client.features.control.RemoteServers.PrimaryInitiator)
   */
  @Override
  public synchronized void add(RemoteServers.PrimaryInitiator primaryInitiator) {
    // The current master flag is passed to the inherited two-argument add, so the link is added
    // differently depending on the role held now.
    add(primaryInitiator, thisIsMaster);
    if (thisIsMaster) {
      logBecomesMaster();
    }
  }

  @Override
  public synchronized void partition0Gained() {
    // The flag is set before scheduling so the queued activate sees true; with no links nothing is
    // scheduled and logging waits for add or load.
    thisIsMaster = true;
    if (hasLinks()) {
      logBecomesMaster();
      schedule(this::activate, 0);
    }
  }

  @Override
  protected synchronized void activate() {
    // Rechecked here because this runs later than the call that scheduled it, and the role may
    // have changed in between.
    if (thisIsMaster) {
      super.activate();
    }
    else {
      LOG.trace("Activate all links requested when not master");
    }
  }

  @Override
  public synchronized void partition0Lost() {
    logLosesMaster();
    thisIsMaster = false;
    // Deactivation is only queued when links exist; the queued deactivate skips the work if
    // partition 0 has been gained again by then.
    if (hasLinks()) {
      schedule(this::deactivate, 0);
    }
  }

  @Override
  protected synchronized void deactivate() {
    // Mirror of activate: deactivation proceeds only while not master, so a queued deactivate that
    // runs after partition0Gained is dropped.
    if (!thisIsMaster) {
      super.deactivate();
    }
    else {
      LOG.trace("Deactivate called when master");
    }
  }

  @Override
  protected synchronized void startLink(
      RemoteServerPrimaryLink link, boolean activate) {
    if (thisIsMaster) {
      super.startLink(link, activate);
    }
    else {
      LOG.trace("Start link for " + link + " called when not master");
      // With the flag false this nested call runs the inherited deactivate; the monitor is
      // reentrant, so the lock is still held.
      deactivate();
    }
  }

  @Override
  public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
      InternalClient internalClient,
      String serverName,
      String requestId) {
    if (thisIsMaster) {
      return super.registerSecondaryAcceptor(
          internalClient,
          serverName,
          requestId);
    }
    else {
      LOG.trace(
          "Register secondary acceptor " +
              serverName +
              " request=" +
              requestId +
              " called when not master");
      // A non-master returns a future that has already failed with ClusterRepartitionException
      // instead of registering the acceptor.
      CompletableFuture<Void> cf = new CompletableFuture<>();
      cf.completeExceptionally(
          new ClusterRepartitionException());
      return cf;
    }
  }

  /**
   * @return {@code true} if this node is master.
   */
  @Override
  public synchronized boolean isMaster() {
    return thisIsMaster;
  }

  private void logBecomesMaster() {
    // Changes false to true only once, so repeated gains log a single message until a loss resets
    // it.
    if (thisHasLoggedBecomesMaster.compareAndSet(false, true)) {
      LOG.info("REMOTE_SERVER_PRIMARY_BECOMES_MASTER");
    }
  }

  private void logLosesMaster() {
    // Only succeeds after a logged gain, so a loss without a prior logged gain is silent.
    if (thisHasLoggedBecomesMaster.compareAndSet(true, false)) {
      LOG.info("REMOTE_SERVER_PRIMARY_LOSES_MASTER");
    }
  }
}
