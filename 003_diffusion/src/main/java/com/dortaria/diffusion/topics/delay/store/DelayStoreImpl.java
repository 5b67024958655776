/*
 * Hands out one delay queue per delay value, each backed by two temporary files in a delay_store
 * folder under the persistence directory. Queues are cached by delay under the cache lock and
 * reused while they are still reachable and open. Each cache entry is a weak reference tied to a
 * reference queue, so once a queue is garbage collected its entry appears there. A sweep set by
 * start, and set again after each run, drains those entries and closes and deletes their files.
 * start creates the folder and removes files left from earlier runs, so it must run before any
 * queue is requested.
 */
package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Store of delay queues backed by files.
 */
@ThreadSafe
public final class DelayStoreImpl implements DelayStore, Startable {
    private static final Logger LOG = I18nLogger.getLogger(DelayStoreImpl.class);

    /**
     * Matches the names createBuffer produces, such as "A_250ms_<generated>.delay" for a 250 ms
     * queue, so startup deletes only those files from the folder.
     */
    private static final Pattern PATH_MATCHER = Pattern.compile("^[A|B]_\\d+ms_.*\\.delay");
    /**
     * Extra milliseconds added to every delay queue timeout, read from the system property
     * diffusion.delaystore_precision, and 0 when it is unset.
     */
    private static final long PRECISION = Long.getLong("diffusion.delaystore_precision", 0L);

    private final TimeoutSupervisor timeoutSupervisor;
    private final Path delayStoreDirectory;
    private final DirectByteBufferPool bufferPool;
    private final DelayQueueDrain drain;
    @GuardedBy("cache")
    private final Map<Long, Key> cache = new HashMap<>();
    /**
     * The garbage collector places each Key here once its DelayQueue becomes unreachable; only
     * clean polls it.
     */
    private final ReferenceQueue<DelayQueue> deadQueue = new ReferenceQueue<>();

    /**
     * Creates a new delay store.
     *
     * @param directories a collection of common directories used by the server
     * @param timeoutSupervisor the supervisor to set delay store timeouts with
     * @param bufferPool a pool for supplying direct {@link java.nio.ByteBuffer}s
     * @param drain the object to drain delayed updates to
     */
    public DelayStoreImpl(
        Directories directories,
        TimeoutSupervisor timeoutSupervisor,
        DirectByteBufferPool bufferPool,
        DelayQueueDrain drain) throws IOException {

        this.timeoutSupervisor = timeoutSupervisor;
        this.bufferPool = bufferPool;
        // Only the path is resolved here; the folder itself is created in start.
        this.delayStoreDirectory = directories.resolvePersistenceDirectory().resolve("delay_store");
        this.drain = drain;
    }

    @Override
    public void start() {
        clearDirectory();
        scheduleClean();
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    private void scheduleClean() {
        // Runs clean once after one minute; clean schedules itself again, which makes the sweep
        // repeat.
        timeoutSupervisor.scheduleTimeout(this::clean, 1L, TimeUnit.MINUTES);
    }

    private void clearDirectory() {
        try {
            // Ensure the directory exists
            Files.createDirectories(delayStoreDirectory);

            // Remove any delay queue files left over from a previous run
            try (Stream<Path> paths = Files.walk(delayStoreDirectory, 1)) {
                // A walk of depth 1 also yields the folder itself and any subfolders; the regular
                // file check excludes them, so only matching files directly in the folder are
                // deleted.
                paths.filter(DelayStoreImpl::looksLikeADelayQueuePath)
                    .forEach(DelayStoreImpl::deletePath);
            }
        } catch (IOException e) {
            // Failure to create or list the folder aborts start.
            throw new DelayStoreException(e);
        }
    }

    private static boolean looksLikeADelayQueuePath(Path path) {
        return Files.isRegularFile(path) && PATH_MATCHER.matcher(path.getFileName().toString()).matches();
    }

    private static void deletePath(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            // A file that cannot be deleted is logged and left in place, so startup goes on with
            // the rest.
            LOG.warn("DELAY_QUEUE_FILE_REMOVAL_FAILURE", path, e);
        }
    }

    @Override
    public DelayQueueConsumer delayQueueFor(long delayMilliseconds) throws DelayQueueException {
        final Long delay = Long.valueOf(delayMilliseconds);

        // Synchronize to ensure no duplication of delay queue files
        synchronized (cache) {
            final Key r = cache.get(delay);

            if (r != null) {
                // Re-use existing
                final DelayQueue existing = r.get();

                // A collected queue yields null and a closed one is not reused; in either case new
                // files and a new queue replace the entry.
                if (existing != null && !existing.isClosed()) {
                    return existing;
                }
            }

            final FileBuffer bufferA = createBuffer("A", delay);
            final FileBuffer bufferB;
            try {
                bufferB = createBuffer("B", delay);
            }
            catch (DelayQueueException e) {
                // If the second file cannot be created, the first is closed and deleted so that no
                // orphan file remains.
                bufferA.close();
                bufferA.deleteFile();
                throw e;
            }
            final DelayQueue queue = new DelayQueue(timeoutSupervisor, delay, drain, bufferA, bufferB, PRECISION);

            // Registering with deadQueue is what lets clean find and delete these two files later;
            // the Key holds its own references to the buffers because the queue will be gone by
            // then.
            cache.put(delay, new Key(queue, deadQueue, delay, bufferA, bufferB));

            return queue;
        }
    }

    private FileBuffer createBuffer(String qualifier, Long delay) throws DelayQueueException {
        try {
            final Path path = Files.createTempFile(delayStoreDirectory, qualifier + '_' + delay + "ms_", ".delay");

            return new FileBuffer(path, bufferPool);
        } catch (IOException e) {
            throw new DelayQueueException(e);
        }
    }

    private void clean(long now) {
        int removed = 0;

        while (true) {
            final Key key = (Key) deadQueue.poll();

            if (key == null) {
                break;
            }

            synchronized (cache) {
                // The two-argument remove drops the entry only if it still maps to this Key; if
                // delayQueueFor has already replaced a closed queue for the same delay, the newer
                // entry survives, while this Key's files are still deleted.
                cache.remove(key.delay, key);
            }
            key.removeBuffers();

            ++removed;
        }

        LOG.trace("clean removed {} unused queues", removed);
        scheduleClean();
    }

    /**
     * A weak reference to a queue that also holds the queue's delay and both file buffers
     * strongly, so these stay reachable after the queue is collected.
     */
    private static class Key extends WeakReference<DelayQueue> {
        private final Long delay;
        private final FileBuffer bufferA;
        private final FileBuffer bufferB;

        Key(
            DelayQueue referent,
            ReferenceQueue<DelayQueue> referenceQueue,
            Long delay,
            FileBuffer bufferA,
            FileBuffer bufferB) {
            super(referent, referenceQueue);

            this.delay = delay;
            this.bufferA = bufferA;
            this.bufferB = bufferB;
        }

        public void removeBuffers() {
            bufferA.close();
            bufferB.close();

            bufferA.deleteFile();
            bufferB.deleteFile();
        }
    }
}
