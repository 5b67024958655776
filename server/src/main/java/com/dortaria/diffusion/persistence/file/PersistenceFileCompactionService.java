package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Service to run compaction of files in the background.
 *
 */
@ThreadSafe
final class PersistenceFileCompactionService {

  /**
   * A run is submitted only while theFuture is null, so store events that arrive while a run is
   * queued or running fold into that run.
   */
  private static final Logger LOG =
      I18nLogger.getLogger(PersistenceFileCompactionService.class);

  private final ExecutorService theExecutorService;

  private final PersistenceFileStore theStore;

  @GuardedBy("this")
  private Future<?> theFuture;

  private volatile boolean isStopped = false;

  /**
   * Constructor.
   *
   * @param store to compact
   * @param executorService to schedule compactions and perform them
   */
  PersistenceFileCompactionService(
      PersistenceFileStore store,
      ExecutorService executorService) {

    theStore = store;
    theExecutorService = executorService;
  }

  public void start() {
    if (isStopped) {
      return;
    }

    // Every event reported by the store requests another compaction.
    theStore.addListener(ignored -> scheduleCompaction());
    scheduleCompaction();
  }

  private void scheduleCompaction() {
    synchronized (this) {
      if (theFuture == null) {
        theFuture = theExecutorService.submit(this::runCompaction);
      }
    }
  }

  public void stop() {
    // Set before cancelling, so a run that has already been resubmitted returns at once when it
    // starts.
    isStopped = true;

    synchronized (this) {
      Future<?> future = theFuture;
      if (future != null) {
        future.cancel(true);
        theFuture = null;
      }
    }
  }

  void runCompaction() {
    // Checked on every run, so a run submitted around stop does no work.
    if (isStopped) {
      return;
    }
    try {
      if (theStore.compact()) {
        // if compaction actually ran, immediately schedule a rerun
        synchronized (this) {
          theFuture = theExecutorService.submit(this::runCompaction);
        }
      }
      else {
        // if compaction returned false (without raising exception) then
        // no compaction was necessary so we will not reschedule.
        // If it wanted to compact it would return true
        synchronized (this) {
          theFuture = null;
        }
      }
    }
    catch (PersistenceException ex) {
      LOG.error("PERSISTENCE_COMPACTION_FAILURE", ex);
      // After a failure, isStopped makes any later run return without compacting.
      stop();
    }
  }
}
