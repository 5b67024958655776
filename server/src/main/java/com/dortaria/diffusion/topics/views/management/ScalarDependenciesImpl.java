package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.ObjectIdentityHashSet;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Tracks scalar dependencies from source Topics to dependent Topics. Remote
 * source Topics are also supported.
 * <p>
 * This class needs to support two access patterns:
 * <ol>
 * <li>Remove all dependencies of a Topic. This provides a list of dependent
 * Topics that need re-evaluating.
 * <li>Remove all dependencies of multiple Topics.
 * </ol>
 */
@ThreadSafe
final class ScalarDependenciesImpl implements ScalarDependencies, Runnable {
    /**
     * The default frequency in seconds of the task that checks value
     * dependencies for changes.
     */
    static final long TASK_FREQUENCY_IN_SECONDS = 10L;
    /**
     * Read once per instance. The value is in seconds and defaults to TASK_FREQUENCY_IN_SECONDS
     * when the property is absent.
     */
    private static final String TASK_FREQUENCY_PROPERTY =
            "diffusion.scalar.dependency.task.frequency";

    /**
     * The dependencies from a source Topic to the dependency.
     * <p>
     * This collection supports removal by source Topic id.
     */
    @GuardedBy("this")
    private final IntObjectMap<ObjectHashSet<ScalarValueDependency>> theScalarValueDependencies =
            new IntObjectHashMap<>();

    /**
     * The dependencies on a source Topic, keyed by server name and path. The
     * server name is null for local Topics.
     * <p>
     * This collection supports lookup by path when a source Topic is added.
     */
    @GuardedBy("this")
    private final Map<Pair<String, String>, ObjectHashSet<ScalarPathDependency>> theScalarPathDependencies =
            new HashMap<>();

    /**
     * The thread pool for periodically checking value dependencies for
     * changes.
     */
    private final ScheduledExecutorService theExecutor;

    /**
     * The future of the background task that checks value dependencies for
     * changes. Null means no task is active.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> thePeriodicTask = null;

    /**
     * The period of the background task.
     */
    private final long theTaskFrequency =
            Long.getLong(TASK_FREQUENCY_PROPERTY, TASK_FREQUENCY_IN_SECONDS);

    ScalarDependenciesImpl(ServerThreadPools serverThreadPools) {
        theExecutor = serverThreadPools.getBackgroundThreadPool();
    }

    @Override
    public synchronized void addValueDependency(
            ReferenceSource source,
            ScalarValueDependency dependency) {
        int sourceId = source.getTopicId();

        ObjectHashSet<ScalarValueDependency> dependencies =
                theScalarValueDependencies.get(sourceId);
        if (dependencies == null) {
            dependencies = new ObjectHashSet<>();
            theScalarValueDependencies.put(sourceId, dependencies);
        }
        dependencies.add(dependency);

        // The task starts lazily on the first value dependency. Later calls leave the running task
        // alone.
        startTask();
    }

    @Override
    public synchronized void addPathDependency(
            String serverName,
            String path,
            ScalarPathDependency dependency) {
        theScalarPathDependencies
                .computeIfAbsent(
                        Pair.of(serverName, path),
                        k -> new ObjectHashSet<>())
                .add(dependency);
    }

    @Override
    public synchronized void topicAdded(ReferenceSource topic) {
        Pair<String, String> key = Pair.of(
                topic instanceof RemoteTopic ? ((RemoteTopic) topic).getServerName() : null,
                topic.getPath());

        // Removing the entry means each path dependency is converted only once. addValueDependency
        // also starts the periodic task if it is not running.
        ObjectHashSet<ScalarPathDependency> dependencies = theScalarPathDependencies.remove(key);
        if (dependencies != null) {
            ReferenceSourceMappingsImpl.forEach(dependencies,
                    item -> addValueDependency(topic, item
                            .asValueDependency()));
        }
    }

    @Override
    public synchronized Set<Pair<ReferenceSource, String>> topicsRemoved(ObjectHashSet<ReferenceSource> toRemove) {
        final Set<Pair<ReferenceSource, String>> toReevaluate = new HashSet<>();

        // Value dependencies of the removed sources are handled first. Their surviving dependents
        // get path dependencies, and the later steps only drop dependencies whose dependent topic
        // is being removed.
        removeAllFromValueMap(toRemove, toReevaluate);

        if (!theScalarValueDependencies.isEmpty()) {
            removeTopicsFromValueDependencies(toRemove);
        } else {
            // The executor may still be processing the last batch of value
            // dependencies, but it will take locks on "this" so we don't need
            // to finish that processing before we start removing the path
            // dependencies
            closeTask();
        }

        if (!theScalarPathDependencies.isEmpty()) {
            removeTopicsFromPathDependencies(toRemove);
        }

        return toReevaluate;
    }

    @GuardedBy("caller")
    private void removeAllFromValueMap(
            ObjectHashSet<ReferenceSource> toRemove,
            Set<Pair<ReferenceSource, String>> toReevaluate) {
        /*
         * For each topic in toRemove, remove its value dependencies. Those
         * whose dependent topic is not also being removed are converted to
         * path dependencies and the dependent topic is marked for
         * re-evaluation.
         */
        ReferenceSourceMappingsImpl.forEach(toRemove,
                item -> {
                    if (removeTopicFromValueMap(item, toRemove, toReevaluate)) {
                        return;
                    }
                });
    }

    /**
     * Returns false when the topic had no value dependencies. Otherwise returns whether the value
     * map is now empty.
     */
    @GuardedBy("caller")
    private boolean removeTopicFromValueMap(
            ReferenceSource topic,
            ObjectHashSet<ReferenceSource> toRemove,
            Set<Pair<ReferenceSource, String>> toReevaluate) {
        ObjectHashSet<ScalarValueDependency> sds =
                theScalarValueDependencies.remove(topic.getTopicId());
        if (sds == null) {
            return false;
        }

        // Must build the same key as topicAdded: the server name for remote topics, null for local
        // ones. Otherwise the converted dependency is never found again.
        String serverName =
                topic instanceof RemoteTopic ? ((RemoteTopic) topic).getServerName() : null;
        String topicPath = topic.getPath();

        ReferenceSourceMappingsImpl.forEach(sds,
                item -> {
                    final ScalarValueDependency sd = item;
                    final ReferenceSource dependant = sd.getDependentTopic();
                    // Dependencies whose dependent topic survives are turned back into path
                    // dependencies under the removed source's server name and path. topicAdded
                    // then turns them back into value dependencies if that source reappears.
                    if (!toRemove.contains(dependant)) {
                        addPathDependency(serverName, topicPath, sd.asPathDependency());
                        toReevaluate.add(Pair.of(dependant, sd.getViewContext().getViewName()));
                    }
                });

        return theScalarValueDependencies.isEmpty();
    }

    @GuardedBy("caller")
    private void removeTopicsFromValueDependencies(ObjectHashSet<ReferenceSource> toRemove) {
        // Keys of emptied sets are collected and removed after the iteration, so the map is not
        // changed while it is being traversed.
        final IntHashSet dependenciesToRemove = new IntHashSet();

        ReferenceSourceMappingsImpl.forEach(theScalarValueDependencies,
                (key, value) -> {
                    ObjectHashSet<ScalarValueDependency> v = value;
                    // Matching dependencies are collected by identity, so only the exact instances
                    // found in this set are removed.
                    final ObjectIdentityHashSet<ScalarDependency> sdsToRemove = new ObjectIdentityHashSet<>();
                    ReferenceSourceMappingsImpl.forEach(v,
                            item -> {
                                final ScalarValueDependency sd = item;
                                if (toRemove.contains(sd.getDependentTopic())) {
                                    sdsToRemove.add(sd);
                                }
                            });

                    if (!sdsToRemove.isEmpty()) {
                        v.removeAll(sdsToRemove);
                        if (v.isEmpty()) {
                            dependenciesToRemove.add(key);
                        }
                    }
                });

        theScalarValueDependencies.removeAll(dependenciesToRemove);
    }

    @GuardedBy("caller")
    private void removeTopicsFromPathDependencies(ObjectHashSet<ReferenceSource> toRemove) {
        Iterator<Map.Entry<Pair<String, String>, ObjectHashSet<ScalarPathDependency>>> iterator =
                theScalarPathDependencies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Pair<String, String>, ObjectHashSet<ScalarPathDependency>> entry = iterator.next();

            final ObjectIdentityHashSet<ScalarDependency> sdsToRemove = new ObjectIdentityHashSet<>();

            ObjectHashSet<ScalarPathDependency> sds = entry.getValue();
            ReferenceSourceMappingsImpl.forEach(sds,
                    item -> {
                        final ScalarPathDependency sd = item;
                        if (toRemove.contains(sd.getDependentTopic())) {
                            sdsToRemove.add(sd);
                        }
                    });

            if (!sdsToRemove.isEmpty()) {
                sds.removeAll(sdsToRemove);
                if (sds.isEmpty()) {
                    // Empty sets are dropped so that isEmpty and later lookups see no entry for
                    // that path.
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        return theScalarValueDependencies.isEmpty()
                && theScalarPathDependencies.isEmpty();
    }

    @GuardedBy("caller")
    private void closeTask() {
        // Cancelling without interrupt lets a check already in progress finish. It takes the lock
        // on "this" before changing any state.
        if (thePeriodicTask != null) {
            // No interrupt
            thePeriodicTask.cancel(false);
            thePeriodicTask = null;
        }
    }

    @GuardedBy("caller")
    private void startTask() {
        if (thePeriodicTask == null) {
            // A fixed delay means the next run starts only after the previous one finishes, so
            // checks never overlap. The same period is used for the initial delay.
            thePeriodicTask = theExecutor
                    .scheduleWithFixedDelay(
                            this,
                            theTaskFrequency,
                            theTaskFrequency,
                            TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        final IntObjectMap<ObjectHashSet<ScalarValueDependency>> dependencies;

        synchronized (this) {
            if (theScalarValueDependencies.isEmpty()) {
                // The task cancels itself once nothing is left to check. A later value dependency
                // schedules a new task through startTask.
                if (thePeriodicTask != null) {
                    thePeriodicTask.cancel(true);
                    thePeriodicTask = null;
                }
                return;
            }

            // The map and its sets are copied so the scan and the re-evaluation requests run
            // without holding the lock on "this".
            final IntObjectHashMap<ObjectHashSet<ScalarValueDependency>> copy =
                    new IntObjectHashMap<>(theScalarValueDependencies.size());
            ReferenceSourceMappingsImpl.forEach(theScalarValueDependencies,
                    (key, value) ->
                            copy.put(key, new ObjectHashSet<>(value)));
            dependencies = copy;
        }

        final Set<Pair<ReferenceSource, TopicViewContext>> toReevaluate = new HashSet<>();

        checkValueDependencies(dependencies, toReevaluate::add);

        // Re-evaluation is requested without holding the lock on "this"
        toReevaluate.forEach(p -> {
            p.getSecond().requestReevaluateUpdate(p.getFirst(), null);
        });

        // Other threads may have removed every value dependency while the lock was released, so
        // emptiness is checked again before stopping the task.
        synchronized (this) {
            if (theScalarValueDependencies.isEmpty()) {
                closeTask();
            }
        }
    }

    private static void checkValueDependencies(
            IntObjectMap<ObjectHashSet<ScalarValueDependency>> dependencies,
            Consumer<Pair<ReferenceSource, TopicViewContext>> toReevaluate) {
        ReferenceSourceMappingsImpl.forEach(dependencies,
                (key, value) -> ReferenceSourceMappingsImpl.forEach(value,
                        item -> {
                            final ScalarValueDependency sd = item;
                            // A null source topic means the view no longer resolves this id, so
                            // the dependency is skipped for this run.
                            ReferenceSource sourceTopic = sd.getViewContext().getTopicForView(key);
                            if (sourceTopic != null && needsReevaluate(sourceTopic, sd)) {
                                toReevaluate
                                        .accept(Pair.of(sd
                                                .getDependentTopic(), sd.getViewContext()));
                            }
                        }));
    }

    /**
     * Returns a copy of the value dependencies for the source, or null when it has none.
     */
    synchronized List<ScalarValueDependency> getValueDependencies(final ReferenceSource source) {
        final ObjectHashSet<ScalarValueDependency> dependencies =
                theScalarValueDependencies.get(source.getTopicId());
        if (dependencies != null) {
            final List<ScalarValueDependency> dependencyList = new ArrayList<>(dependencies.size());
            ReferenceSourceMappingsImpl.forEach(dependencies,
                    dependencyList::add);
            return dependencyList;
        }
        return null;
    }

    /**
     * Returns a copy of the path dependencies for the server name and path, or null when there are
     * none. The server name is null for local topics.
     */
    synchronized List<ScalarPathDependency> getPathDependencies(
            final String serverName,
            final String path) {
        final ObjectHashSet<ScalarPathDependency> dependencies =
                theScalarPathDependencies.get(Pair.of(serverName, path));
        if (dependencies != null) {
            final List<ScalarPathDependency> dependencyList = new ArrayList<>(dependencies.size());
            ReferenceSourceMappingsImpl.forEach(dependencies,
                    dependencyList::add);
            return dependencyList;
        }
        return null;
    }

    /**
     * Checks to see if a dependency needs re-evaluating, recording the
     * current value of the topic in the dependency.
     *
     * @param topic the source topic that needs checking
     * @param sd the dependency on the topic
     * @return true if the dependent topic needs re-evaluating
     */
    private static boolean needsReevaluate(
            ReferenceSource topic,
            ScalarValueDependency sd) {
        IBytes topicValue = topic.getRetainedBinaryValue();
        // The retained value is compared by reference, not by content. Only when the topic holds a
        // different value object is the scalar re-read through the pointer, so an unchanged topic
        // costs one comparison per check.
        if (topicValue != sd.getPreviousValue()) {
            final CborScalar topicScalarValue =
                    sd.getViewContext().readForeignScalar(topic, sd.getPointer());
            final CborScalar dependencyValue = sd.getScalarValue();
            // The new value is recorded before comparing, so the next check compares against this
            // value. A change is reported once, not on every run.
            sd.modify(topicValue, topicScalarValue);
            // True only when the scalar at the pointer differs. A new value whose pointed-to
            // scalar is unchanged updates the record but triggers no re-evaluation.
            return !Objects.equals(topicScalarValue, dependencyValue);
        } else {
            return false;
        }
    }
}
