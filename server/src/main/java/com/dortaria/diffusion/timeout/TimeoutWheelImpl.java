package com.dortaria.diffusion.timeout;

import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of a timeout wheel.
 *
 * Tiers with coarser ticks can be added for longer timeouts.
 */
@NotThreadSafe
public final class TimeoutWheelImpl implements TimeoutSupervisor {

    /**
     * The ticks of the wheel.
     */
    private final Tick[] ticks;

    /**
     * The mask used in conjunction with the tick to determine the index into ticks.
     */
    private final int ticksMask;

    /**
     * The number of bits representing a tick.
     */
    private final int granularity;

    /**
     * The start time of the timeout wheel.
     *
     * This is used to convert a timeout into a tick.
     */
    private final long startTime;

    /**
     * The milliseconds upto which timeouts have been expired.
     */
    private long lastExpired;

    /**
     * Is the entire wheel empty?
     */
    private boolean isEmpty = true;

    /**
     * Shared copy of {@link #isEmpty}, read by the drainer from other threads.
     */
    private final AtomicBoolean isEmptyShared = new AtomicBoolean(true);

    /**
     * Constructor.
     *
     * @param millisecondsPerTick the number of milliseconds represented by each tick
     * @param ticksPerWheel the number of ticks represented by the wheel
     */
    public TimeoutWheelImpl(long millisecondsPerTick, int ticksPerWheel) {
        // Each tick starts with room for 16 timeouts and grows as needed.
        this(millisecondsPerTick, ticksPerWheel, 16);
    }

    /**
     * Constructor.
     *
     * This constructor allows a lot of control over the configuration of the TimeoutWheel.
     *
     * @param millisecondsPerTick the number of milliseconds represented by each tick
     * @param ticksPerWheel the number of ticks represented by the wheel
     * @param initialTickAllocation the initial number of timeouts permitted per tick
     */
    TimeoutWheelImpl(long millisecondsPerTick, int ticksPerWheel, int initialTickAllocation) {
        // The timeout wheel must have ticks in powers of 2
        int numberOfTicks = DiffusionMath.findNextPowerOfTwo(ticksPerWheel);
        // Because the tick count is a power of two, index & mask equals index modulo the count;
        // 128 ticks give mask 127.
        ticksMask = numberOfTicks - 1;

        // Milliseconds per tick is rounded to a power of two and granularity is its shift, so a
        // tick covers 1 << granularity ms; for example, 8 ms gives shift 3.
        granularity = DiffusionMath.highestBit(DiffusionMath.findNextPowerOfTwo(millisecondsPerTick)) - 1;

        ticks = new Tick[numberOfTicks];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = new Tick(initialTickAllocation);
        }

        final long now = SystemTime.currentTimeMillis();
        this.startTime = now;
        this.lastExpired = now;
    }

    /**
     * Chain a further timing wheel onto this one.
     *
     * @param ticksPerWheel the number of ticks represented by the coarser wheel
     * @return the {@link TimeoutSupervisor} allowing scheduling of timeouts longer than this wheel covers
     */
    public TimeoutSupervisor addTier(int ticksPerWheel) {
        return new TimeoutWheelTier(this, ticksPerWheel);
    }

    /**
     * The number of milliseconds per tick.
     *
     * @return milliseconds per tick
     */
    public long millisecondsPerTick() {
        return 1L << granularity;
    }

    /**
     * Create the drainer.
     *
     * @param executor the executor to use
     * @return the drainer that is expected to be invoked on every tick/milliseconds per tick
     */
    public Runnable createDrainer(Executor executor) {
        // Callable from any thread: it reads only the shared flag. The drain itself runs on the
        // given executor, because the wheel is not thread safe.
        return () -> {
            if (!isEmptyShared.get()) {
                executor.execute(this::drain);
            }
        };
    }

    /**
     * Has the wheel been fully drained?
     *
     * Note that this may be false even if there are no timeouts!
     *
     * @return true if the timeout wheel is empty, false otherwise
     */
    public boolean isEmpty() {
        // Only drain sets this back to true. Cancelled timeouts keep their slots until their
        // deadline is drained.
        return isEmpty;
    }

    /**
     * Schedule a timeout relative to the time up to which timeouts were last expired.
     *
     * @param element the element to schedule to expire
     * @param timeout the timeout
     * @param unit the units of the timeout (in combination with the timeout value)
     * @return a mechanism to cancel the timeout
     */
    @Override
    public Cancellable scheduleTimeout(TimeoutTask element, long timeout, TimeUnit unit) {
        final boolean wasEmpty = this.isEmpty;

        // Resynchronise 'now' with a recent expiration
        if (wasEmpty) {
            // The drainer skips an empty wheel, so lastExpired may be stale; without
            // resynchronising, new deadlines would be measured from an old time.
            this.lastExpired = SystemTime.currentTimeMillis();
        }

        // Deadlines are relative to lastExpired, not the current time. For example, lastExpired
        // 1000 with a 2 s timeout gives deadline 3000.
        final long deadline = lastExpired + unit.toMillis(timeout);

        // A deadline more than one wheel span ahead shares a slot with nearer ones; Tick.drain
        // checks each deadline, so it simply waits for a later pass.
        final Tick tick = tick(ticksFromStart(deadline));
        final int i = tick.add(deadline, Objects.requireNonNull(element));

        if (wasEmpty) {
            // Publish that the wheel now holds timeouts
            this.isEmpty = false;
            // An ordered write; the drainer may see it late, which delays at most one drain.
            this.isEmptyShared.lazySet(false);
        }

        // A cancel only clears the element. The slot stays used, and size unchanged, until drain
        // reaches its deadline. It may be called from other threads.
        return () -> tick.cancelTimeout(i, element);
    }

    /**
     * Drain the timeouts.
     */
    public void drain() {
        final long now = SystemTime.currentTimeMillis();
        drain(now);
    }

    void drain(long now) {
        final long le = lastExpired;
        // Updated before firing, so timeouts scheduled from inside onTimeout callbacks are
        // measured from now.
        lastExpired = now;

        if (!isEmpty) {
            final int oldPosition = ticksFromStart(le);
            final int newPosition = ticksFromStart(now);
            // Inclusive of the old position, because that tick may hold deadlines after le. For
            // example, positions 5 to 7 drain ticks 5, 6 and 7. A gap longer than the wheel
            // revisits ticks, which the deadline check makes harmless.
            for (int i = oldPosition; i <= newPosition; ++i) {
                tick(i).drain(now);
            }

            // Scans every tick, so each non-empty drain costs time proportional to the tick count.
            for (Tick tick : ticks) {
                if (!tick.isEmpty()) {
                    return;
                }
            }

            // If we have got this far, the wheel is totally empty
            isEmpty = true;
            this.isEmptyShared.lazySet(true);
        }
    }

    private Tick tick(int index) {
        // For example, 130 & 127 selects tick 2.
        return ticks[index & ticksMask];
    }

    private int ticksFromStart(long time) {
        // For example, with granularity 3, a time 20 ms after start maps to position 2.
        return (int) ((time - startTime) >> granularity);
    }

    @SuppressFBWarnings("AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE")
    private static final class Tick {

        /**
         * Tracks in-use slots.
         */
        private final BitSet used;

        /*
         * The tick grows by doubling when it runs out of slots. The elements
         * are held in an AtomicReferenceArray so that cancellation from other
         * threads can be coordinated with resizing.
         */

        /**
         * The deadline for each timeout.
         */
        private long[] deadlines;

        /**
         * The elements at the deadline.
         *
         * Null while the tick is being resized.
         */
        private AtomicReferenceArray<TimeoutTask> elements;
        private static final VarHandle ELEMENTS;
        static {
            try {
                ELEMENTS = MethodHandles.lookup().findVarHandle(
                    Tick.class, "elements", AtomicReferenceArray.class);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * The number of slots in use.
         */
        private int size;

        /**
         * Constructor.
         *
         * @param size the initial size of the tick
         */
        Tick(int size) {
            this.used = new BitSet(size);
            this.deadlines = new long[size];
            setVolatileElements(new AtomicReferenceArray<>(size));
        }

        /**
         * Add the requested timeout to the tick.
         *
         * @param deadline the system time in milliseconds equivalent at which the element should be expired
         * @param element the element to schedule to expire
         * @return the index of the element in the tick
         */
        int add(long deadline, TimeoutTask element) {
            final int i;
            final int length = used.length();
            // Above 75% of the bit set's logical length, the slot is appended at the end instead
            // of searched for. For example, length 16 and size 13 gives i = 16.
            if (size > (length >> 1) + (length >> 2)) {
                // Current total is > 75% of bit set
                i = length;
            } else {
                i = used.nextClearBit(0);
            }

            if (i >= deadlines.length) {
                // Doubles from the needed index; for example, i = 16 grows the tick to 32 slots.
                grow(i << 1);
            }

            return add(i, deadline, element);
        }

        /**
         * Only the owning thread calls this. Elements are nulled during the copy so that a
         * concurrent cancelTimeout waits, instead of clearing a slot in the old array that the
         * copy would then lose.
         */
        private void grow(int newLength) {
            deadlines = Arrays.copyOf(deadlines, newLength);

            AtomicReferenceArray<TimeoutTask> newElements = new AtomicReferenceArray<>(newLength);
            AtomicReferenceArray<TimeoutTask> oldElements = getPlainElements();

            // Signal to the world that the currentElements shouldn't be referenced until the end
            // of the copy.
            setVolatileElements(null);

            for (int j = 0; j < oldElements.length(); j++) {
                // Plain copies are enough; the volatile store that follows publishes them.
                newElements.setPlain(j, oldElements.getPlain(j));
            }

            // Make all copied elements visible.
            setVolatileElements(newElements);
        }

        private int add(int i, long deadline, TimeoutTask element) {
            deadlines[i] = deadline;

            this.used.set(i);

            // The release store publishes the element after its deadline and used bit are set.
            getPlainElements().setRelease(i, element);
            this.size++;

            return i;
        }

        /**
         * Drain the entire tick, firing all events up until now,
         * but only once.
         *
         * @param now the current time in milliseconds
         */
        void drain(long now) {
            UnsafeBitSetAccess.forEach(used, i -> {
                if (deadlines[i] <= now) {
                    // Read per slot, as a callback may grow the tick. A plain read is enough
                    // because only this thread replaces the array.
                    final AtomicReferenceArray<TimeoutTask> es = getPlainElements();
                    // Fire the timeout
                    TimeoutTask e = es.getAcquire(i);
                    // A null element means the timeout was cancelled; its slot is still freed
                    // below. The slot is cleared before firing, so a cancel during the callback
                    // does nothing.
                    if (e != null) {
                        es.setRelease(i, null);
                        e.onTimeout(now);
                    }

                    // Slot free
                    used.clear(i);
                    size--;
                }
            });
        }

        /**
         * Spins while a resize is in progress. After the CAS the array is re-read, and if a grow
         * replaced it the CAS is repeated on the new one. Expecting the same element means a slot
         * reused by another task is left alone, and a cancel after firing does nothing.
         */
        void cancelTimeout(int i, TimeoutTask element) {
            AtomicReferenceArray<TimeoutTask> nextElements = getVolatileElements();
            AtomicReferenceArray<TimeoutTask> es;

            do {
                // Wait for any resize to finish
                es = nextElements;
                while (es == null) {
                    es = getVolatileElements();
                }

                es.compareAndSet(i, element,  null);
                nextElements = getVolatileElements();
            } while (nextElements != es);
        }

        @SuppressWarnings("unchecked")
        private AtomicReferenceArray<TimeoutTask> getPlainElements() {
            return (AtomicReferenceArray<TimeoutTask>) ELEMENTS.get(this);
        }

        @SuppressWarnings("unchecked")
        private AtomicReferenceArray<TimeoutTask> getVolatileElements() {
            return (AtomicReferenceArray<TimeoutTask>) ELEMENTS.getVolatile(this);
        }

        private void setVolatileElements(AtomicReferenceArray<TimeoutTask> newElements) {
            ELEMENTS.setVolatile(this, newElements);
        }

        /**
         * Test if the tick has no elements.
         * @return true if the tick is empty, false otherwise
         */
        boolean isEmpty() {
            return size == 0;
        }
    }

    /**
     * A wheel that leads into a tier containing a larger time per tick.
     */
    @NotThreadSafe
    private static final class TimeoutWheelTier implements TimeoutSupervisor {
        /**
         * The timeout wheel to rest on.
         */
        private final TimeoutWheelImpl fine;

        /**
         * The tier containing coarser timeouts.
         */
        private final TimeoutWheelImpl coarse;

        /**
         * The number of milliseconds per tick in the coarse wheel.
         */
        private long coarseMillisPerTick;

        /**
         * Constructor.
         *
         * @param fine the wheel to attach this to
         * @param coarseTicksPerWheel the number of ticks per wheel allowed
         */
        TimeoutWheelTier(TimeoutWheelImpl fine, int coarseTicksPerWheel) {
            this.fine = fine;
            long ticksPerWheel = fine.ticks.length;
            try {
                // One coarse tick spans the whole fine wheel; for example, 8 ms × 128 ticks = 1024
                // ms.
                this.coarseMillisPerTick = Math.multiplyExact(fine.millisecondsPerTick(), ticksPerWheel);
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(
                    "Cannot add a tier with millisecondsPerTick greater than Long.MAX_VALUE");
            }

            // The product of two powers of two is a power of two, which the coarse wheel's
            // rounding and the mask below need.
            assert coarseMillisPerTick == DiffusionMath.findNextPowerOfTwo(coarseMillisPerTick) : coarseMillisPerTick;

            this.coarse = new TimeoutWheelImpl(coarseMillisPerTick, coarseTicksPerWheel);
        }

        /**
         * The coarse wheel has no drainer; a fine-wheel timeout drains it every coarse tick and
         * re-arms itself while the coarse wheel holds entries.
         */
        private void scheduleDrain() {
            fine.scheduleTimeout(now -> {
                coarse.drain(now);

                if (!coarse.isEmpty()) {
                    scheduleDrain();
                }
            }, coarseMillisPerTick, TimeUnit.MILLISECONDS);
        }


        @Override
        public Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit) {
            final long millis = unit.toMillis(timeout);

            // Anything shorter than one coarse tick goes straight to the fine wheel.
            if (millis < coarseMillisPerTick) {
                return fine.scheduleTimeout(task, millis, TimeUnit.MILLISECONDS);
            }

            // Starts the drain chain only when none is running; the chain stops once the coarse
            // wheel empties.
            if (coarse.isEmpty()) {
                scheduleDrain();
            }

            // Equals millis modulo the coarse tick. For example, a 1024 ms tick with 5000 ms gives
            // remainder 904 and a coarse delay of 4096.
            long remainder = millis & (coarseMillisPerTick - 1);
            // The absolute deadline is fixed now. When the coarse entry fires, the remaining time
            // moves to the fine wheel, clamped to 0 if already late.
            final long deadline = fine.lastExpired + millis;

            // The returned handle cancels only the coarse entry; after the hand-off to the fine
            // wheel, the task cannot be reached through it.
            return coarse.scheduleTimeout(now -> {
                fine.scheduleTimeout(
                    task,
                    Math.max(deadline - now, 0),
                    TimeUnit.MILLISECONDS);
            }, millis - remainder, TimeUnit.MILLISECONDS);
        }
    }
}
