package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.math.DiffusionMath;
import com.dortaria.repackaged.jctools.queues.MpscBlockingConsumerArrayQueue;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Monitors the progress of a multiplexer, reporting any instances where the multiplexer makes no progress or an
 * unusually slow rate of progress.
 *
 */
@ThreadSafe
final class MultiplexerProgressMonitor implements Runnable, Startable {
  /**
   * Number of monitoring cycles kept in the history buffers, rounded up to a power of two.
   */
  private static final int HISTORY_LENGTH =
      DiffusionMath.findNextPowerOfTwo(
          ConfigurationUtils.getIntegerSystemProperty("diffusion.multiplexer_progress_history", 16));

  private static final Logger LOG = I18nLogger.getLogger(MultiplexerProgressMonitor.class);

  private final ScheduledExecutorService backgroundThreadPool;
  private final MultiplexerMonitorView multiplexerView;

  /** The value of the currentCycle property during the last monitoring cycle when progress was monitored. */
  @GuardedBy("this")
  private long lastCycle = 0L;

  /** Number of multiplexer cycles progressed in each monitoring cycle, used for summary data if a report is required. */
  @GuardedBy("this")
  private final long[] progressHistory = new long[HISTORY_LENGTH];
  /**
   * Absolute count of events processed during each monitoring cycle. Reported as difference from the previous
   * value.
   */
  @GuardedBy("this")
  private final long[] eventsHistory = new long[HISTORY_LENGTH];
  /**
   * Absolute count of "network operations" during each monitoring cycle. For some operations (e.g. reading from a
   * socket) this may not necessarily map directly to a system call.
   *
   * <p>Reported as difference from the previous cycle.
   */
  @GuardedBy("this")
  private final long[] clientsHistory = new long[HISTORY_LENGTH];
  /**
   * Queue sizes are stored as sampled, never as deltas.
   */
  @GuardedBy("this")
  private final int[] queueHistory = new int[HISTORY_LENGTH];
  @GuardedBy("this")
  private final long[] idleHistory = new long[HISTORY_LENGTH];

  /** The index of the most recent write in the history buffers. */
  @GuardedBy("this")
  private int historyPosition = 0;

  /**
   * Set only by start, so stop must follow start.
   */
  @GuardedBy("this")
  private ScheduledFuture<?> task;

  private final long periodMillis;
  private final ClockJumpDetector clockJumpDetector;
  /**
   * No warning is logged until the multiplexer's cycle counter exceeds this.
   */
  private static final int WARMUP_CYCLES = 100;

  MultiplexerProgressMonitor(
      ScheduledExecutorService backgroundThreadPool,
      MultiplexerMonitorView multiplexerView,
      long periodMillis) {
    this.backgroundThreadPool = backgroundThreadPool;
    this.multiplexerView = multiplexerView;

    this.periodMillis = periodMillis;
    clockJumpDetector = new ClockJumpDetector(periodMillis);
  }

  @Override
  public synchronized void start() {
    clockJumpDetector.reset();
    // A fixed delay: a slow run pushes the next one back.
    task =
        backgroundThreadPool.scheduleWithFixedDelay(
            this, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public synchronized void stop() {
    task.cancel(false);
  }

  /**
   * Correct only because HISTORY_LENGTH is a power of two. With 16, mask(17) = 1 and mask(-1) =
   * 15, so negative indices wrap as well.
   */
  private static int mask(int i) {
    return i & (HISTORY_LENGTH - 1);
  }

  @Override
  public synchronized void run() {
    clockJumpDetector.check();
    StackTraceElement[] stackTrace = multiplexerView.getMultiplexerThread().getStackTrace();
    // An idle run records nothing and leaves lastCycle alone, so the next progress figure spans
    // the idle period.
    if (isIdling(stackTrace)) {
      clockJumpDetector.reset();
      return;
    }
    long cycle = multiplexerView.getCurrentCycle();
    long events = multiplexerView.getEventsProcessed();
    long clients = multiplexerView.getClientsProcessed();
    int queue = multiplexerView.getEventQueueSize();
    long idleCycles = multiplexerView.getIdleCycles();

    long last = lastCycle;
    long progress = cycle - last;
    lastCycle = cycle;

    // historyPosition still points at the previous run's entry here.
    long eventDelta = events - eventsHistory[historyPosition];

    if (LOG.isTraceEnabled()) {
      LOG.trace(
          "{} cycle {}: {} cycles, {} idle cycles {} events, {} network ops since last trace; {} queued events.",
          multiplexerView,
          cycle,
          progress,
          idleCycles - idleHistory[historyPosition],
          eventDelta,
          clients - clientsHistory[historyPosition],
          queue);
    }

    // Before the writes below, slot p holds the oldest entry, HISTORY_LENGTH recorded runs back.
    // An unchanged idle count means no idle cycles over that whole span. The arrays start at zero,
    // which the warm-up check covers.
    int p = historyPosition = mask(historyPosition + 1);
    if (cycle > WARMUP_CYCLES) {
      if (progress == 0) {
        reportStuckMultiplexer(cycle, eventDelta, queue, stackTrace);
      } else if (idleCycles == idleHistory[p]) {
        reportVeryBusyMultiplexer(
            progress, idleCycles, events, clients, queue, stackTrace);
      }
    }

    progressHistory[p] = progress;
    eventsHistory[p] = events;
    clientsHistory[p] = clients;
    queueHistory[p] = queue;
    idleHistory[p] = idleCycles;
    // Reset on both exits, so the next check starts from the end of this run.
    clockJumpDetector.reset();
  }

  private void reportStuckMultiplexer(
      long cycle, long eventDelta, int queue, StackTraceElement[] stackTrace) {
    if (LOG.isWarnEnabled()) {
      Exception e = new SlowProgress(stackTrace);
      LOG.warn(
          "MULTIPLEXER_SLOW_PROGRESS_WARNING",
          multiplexerView,
          cycle,
          eventDelta,
          queue,
          formatHistory(),
          e);
    }
  }

  /**
   * Deltas are taken against the entry before the one just advanced to.
   */
  private void reportVeryBusyMultiplexer(
      long progress, long idleCycles, long events, long clients, int queue, StackTraceElement[] stackTrace) {
    if (LOG.isWarnEnabled()) {
      Exception e = new VeryBusy(stackTrace);
      LOG.warn(
          "MULTIPLEXER_VERY_BUSY_WARNING",
          multiplexerView,
          HISTORY_LENGTH,
          periodMillis,
          formatHistoryDelta(
              progress, idleCycles, events, clients, queue, mask(historyPosition - 1)),
          formatHistory(),
          e);
    }
  }

  /*
   * A multiplexer is assumed to be idling if its thread is inside the blocking event queue or the back-off idle
   * strategy.
   */
  /* package */
  static boolean isIdling(StackTraceElement[] stackTrace) {
    // Frames are matched by exact class name; nested classes and subclasses do not match.
    for (StackTraceElement e : stackTrace) {
      if (e.getClassName().equals(MpscBlockingConsumerArrayQueue.class.getName())
          || e.getClassName().equals(BackOffIdleStrategy.class.getName())) {
        return true;
      }
    }
    return false;
  }

  private String formatHistory() {
    int p = historyPosition;
    // Oldest first, leaving out slot p. With 16 entries and p = 3, the order is indices 4 to 15
    // then 0 to 2. Index 4 is labelled -15 periods and index 2 is labelled -1 period.
    return IntStream.concat(IntStream.range(p + 1, HISTORY_LENGTH), IntStream.range(0, p)).mapToObj(
        i -> {
          int previous = mask(i - 1);
          return (mask(i - p) - HISTORY_LENGTH) * periodMillis + "ms:+" +
              formatHistoryDelta(
                  progressHistory[i], idleHistory[i], eventsHistory[i], clientsHistory[i], queueHistory[i],
                  previous);
        })
        .collect(Collectors.joining(" "));
  }

  private String formatHistoryDelta(
      long progress, long idleCycles, long events, long clients, int queue, int previous) {
    // The format is progress,+idle,+events,+network ops,queue.
    return progress + ",+"
        + (idleCycles - idleHistory[previous]) + ",+"
        + (events - eventsHistory[previous]) + ",+"
        + (clients - clientsHistory[previous]) + ","
        + queue;
  }

  /**
   * Carries the multiplexer thread's stack so the warning logs where that thread was; the message
   * is empty.
   */
  private static class SlowProgress extends Exception {
    SlowProgress(StackTraceElement[] trace) {
      super("");
      setStackTrace(trace);
    }
  }

  private static class VeryBusy extends Exception {
    VeryBusy(StackTraceElement[] trace) {
      super("");
      setStackTrace(trace);
    }
  }
}
