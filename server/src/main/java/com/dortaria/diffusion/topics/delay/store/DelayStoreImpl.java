/*
 * Hands out one delay queue per delay, each backed by two files, and deletes the files of queues
 * no longer referenced. Starting empties the store directory of files matching the queue name
 * pattern, then schedules a clean every minute. A request reuses a cached open queue or creates
 * files A and B and a new queue, recorded under a key that refers to the queue weakly but holds
 * its buffers. Once a queue is collected its key reaches the reference queue, and the clean drops
 * the cache entry and closes and deletes both files.
 */
package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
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
 * Delay store implementation.
 *
 */
@ThreadSafe
public final class DelayStoreImpl implements DelayStore, Startable {
    private static final Logger LOG = I18nLogger.getLogger(DelayStoreImpl.class);

    /**
     * Matches names made by createBuffer: the qualifier, an underscore, the delay digits, "ms_",
     * the temp-file part and ".delay", e.g. A_500ms_8123.delay.
     */
    private static final Pattern PATH_MATCHER = Pattern.compile("^[A|B]_\\d+ms_.*\\.delay");

    /**
     * Read once from a system property, default 0, and passed to every queue.
     */
    private static final long PRECISION = ConfigurationUtils.getLongSystemProperty(
        "diffusion.delaystore_precision", 0L);

    private final TimeoutSupervisor timeoutSupervisor;
    private final Path delayStoreDirectory;
    private final ByteBufferPool bufferPool;
    private final DelayQueueDrain drain;

    /**
     * Keys refer to queues weakly, so this map alone never keeps a queue alive.
     */
    @GuardedBy("cache")
    private final Map<Long, Key> cache = new HashMap<>();
    /**
     * Receives each key after its queue is collected; only the clean polls it.
     */
    private final ReferenceQueue<DelayQueue> deadQueue = new ReferenceQueue<>();

    /**
     * Constructor.
     *
     * @param directories             Directories.
     * @param timeoutSupervisor       Timeout system.
     * @param bufferPool              Buffer pool.
     * @param drain                   Delay queue drain.
     *
     * @throws IOException If an error occurs
     */
    public DelayStoreImpl(
        Directories directories,
        TimeoutSupervisor timeoutSupervisor,
        ByteBufferPool bufferPool,
        DelayQueueDrain drain) throws IOException {
        this.timeoutSupervisor = timeoutSupervisor;
        this.bufferPool = bufferPool;
        this.delayStoreDirectory = directories
            .resolvePersistenceDirectory()
            .resolve("delay_store");
        this.drain = drain;
    }

    @Override
    public void start() {
        clearDirectory();
        // Each clean reschedules itself when done, which gives the one-minute period.
        scheduleClean();
    }

    private void scheduleClean() {
        timeoutSupervisor.scheduleTimeout(
            this::clean,
            1L,
            TimeUnit.MINUTES);
    }

    private void clearDirectory() {
        try {
            Files.createDirectories(delayStoreDirectory);
            // A depth-1 walk yields the directory itself and its direct entries; the regular-file
            // check filters out the directory and any subdirectories.
            try (Stream<Path> paths = Files.walk(delayStoreDirectory, 1)) {
                paths
                    .filter(DelayStoreImpl::looksLikeADelayQueuePath)
                    .forEach(DelayStoreImpl::deletePath);
            }
        }
        catch (IOException e) {
            throw new DelayStoreException(e);
        }
    }

    private static boolean looksLikeADelayQueuePath(Path path) {
        return Files.isRegularFile(path)
            && PATH_MATCHER.matcher(path.getFileName().toString()).matches();
    }

    private static void deletePath(Path path) {
        try {
            Files.delete(path);
        }
        catch (IOException e) {
            // A file that can't be deleted is logged and the walk goes on.
            LOG.warn("DELAY_QUEUE_FILE_REMOVAL_FAILURE", path, e);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public DelayQueueConsumer delayQueueFor(long delayMilliseconds) throws DelayQueueException {
        final Long delay = delayMilliseconds;
        synchronized (cache) {
            Key cached = cache.get(delay);
            if (cached != null) {
                DelayQueue existing = cached.get();
                // A queue that was collected or closed is replaced, and the new key overwrites the
                // stale entry.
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
                bufferA.close();
                bufferA.deleteFile();
                throw e;
            }
            DelayQueue queue = new DelayQueue(
                    timeoutSupervisor,
                    delay,
                    drain,
                    bufferA,
                    bufferB,
                    PRECISION);
            cache.put(delay, new Key(queue, deadQueue, delay, bufferA, bufferB));
            return queue;
        }
    }

    private FileBuffer createBuffer(String qualifier, Long delay) throws DelayQueueException {
        try {
            // Temp-file naming gives each buffer a unique file, so a replacement queue for the
            // same delay doesn't reuse the stale queue's files.
            Path path = Files.createTempFile(
                    delayStoreDirectory,
                    qualifier + "_" + delay + "ms_",
                    ".delay");
            return new FileBuffer(path, bufferPool);
        }
        catch (IOException e) {
            throw new DelayQueueException(e);
        }
    }

    private void clean(long now) {
        int removed = 0;
        for (;;) {
            // poll does not block; the loop ends once no collected keys remain.
            Key key = (Key) deadQueue.poll();
            if (key == null) {
                break;
            }
            synchronized (cache) {
                // The two-argument remove only deletes while the entry still maps to this key, so
                // a newer queue created for the same delay stays cached.
                cache.remove(key.delay, key);
            }
            // Files are closed and deleted outside the cache lock.
            key.removeBuffers();
            ++removed;
        }
        LOG.trace("clean removed {} unused queues", removed);
        scheduleClean();
    }

    /**
     * Holds both buffers strongly, so they can still be closed and deleted after the queue they
     * served is gone.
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
