/*
 * Tracks dependent topics that rely on scalar values read from source topics, and periodically
 * checks those values for change. Dependencies on existing sources are held by source topic id.
 * When a source is removed, its dependencies move into a map keyed by server name and path, and
 * move back when a topic at that path appears. Adding a value dependency starts a fixed-delay
 * background task. Each run copies the map under this object's monitor, compares values outside
 * it, asks view contexts to re-evaluate dependants whose scalar changed, and stops the task once
 * no value dependencies remain.
 */
package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Class to collect scalar dependencies.
 * <p>
 * Background task periodically checks value dependencies against the
 * retained values of their source topics.
 */
@ThreadSafe
final class ScalarDependenciesImpl implements ScalarDependencies,Runnable {

    /**
     * Default frequency (in seconds) of periodic task to check value dependencies.
     */
    static final long TASK_FREQUENCY_IN_SECONDS = 10L;

    /**
     * Source topic id to the dependencies reading that source's value; a key is present only while
     * its set is non-empty, so an empty map means nothing needs periodic checking.
     */
    @GuardedBy("this")
    private final IntObjectMap<ObjectHashSet<ScalarValueDependency>> theScalarValueDependencies =
        new IntObjectHashMap<>();

    /**
     * Dependencies whose source topic is absent, keyed by server name (null for local topics) and
     * then source path; empty inner maps and sets are removed so lookups by topicAdded stay cheap.
     */
    @GuardedBy("this")
    private final Map<String,Map<String,ObjectHashSet<ScalarPathDependency>>> theScalarPathDependencies =
        new HashMap<>();

    private final ScheduledExecutorService theExecutor;

    /**
     * Non-null exactly while the periodic check is scheduled; read and replaced only under the
     * monitor so at most one task is scheduled at a time.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> thePeriodicTask = null;

    /**
     * Seconds between runs, overridable by system property; with the default of 10 the first check
     * happens 10 seconds after scheduling and each later one 10 seconds after the previous run
     * ends.
     */
    private final long theTaskFrequency =
        ConfigurationUtils.getLongSystemProperty("diffusion.scalar.dependency.task.frequency",
            TASK_FREQUENCY_IN_SECONDS);

    /**
     * Constructor.
     *
     * @param serverThreadPools for creating background tasks.
     */
    ScalarDependenciesImpl(final ServerThreadPools serverThreadPools) {
        theExecutor = serverThreadPools.getBackgroundThreadPool();
    }

    @Override
    public synchronized void addValueDependency(final ReferenceSource source, final ScalarValueDependency dependency) {
        final int sourceId = source.getTopicId();
        ObjectHashSet<ScalarValueDependency> dependencies = theScalarValueDependencies.get(sourceId);
        if (dependencies == null) {
            dependencies = new ObjectHashSet<>();
            theScalarValueDependencies.put(sourceId, dependencies);
        }
        dependencies.add(dependency);
        // Any value dependency needs checking, so the periodic task is ensured here; startTask
        // does nothing if it is already scheduled.
        startTask();
    }

    @Override
    public synchronized void addPathDependency(final String serverName, final String path,
        final ScalarPathDependency dependency) {

        // Path dependencies are only waiting for a source to appear, so no task is started for
        // them.
        theScalarPathDependencies.computeIfAbsent(serverName, k -> new HashMap<>())
            .computeIfAbsent(path, k -> new ObjectHashSet<>()).add(dependency);
    }

    @Override
    public synchronized void topicAdded(final ReferenceSource topic) {
        // Uses the same null-for-local rule as removeTopicFromValueMap, so a removed local source
        // and a re-added local topic meet under the null key.
        final String serverName = (topic instanceof RemoteTopic) ? ((RemoteTopic) topic).getServerName() : null;
        Map<String,ObjectHashSet<ScalarPathDependency>> serverDependencies = theScalarPathDependencies.get(serverName);
        if (serverDependencies != null) {
            final String path = topic.getPath();
            // Removing the set before converting means each waiting dependency is promoted once;
            // addValueDependency then starts the task if needed.
            ObjectHashSet<ScalarPathDependency> dependencies = serverDependencies.remove(path);
            if (dependencies != null) {
                ReferenceSourceMappingsImpl.forEach(dependencies,
                    dependency -> addValueDependency(topic, dependency.asValueDependency()));
                // Drops the server entry once its last path is promoted, keeping the no-empty-maps
                // rule of theScalarPathDependencies.
                if (serverDependencies.isEmpty()) {
                    theScalarPathDependencies.remove(serverName);
                }
            }
        }
    }

    @Override
    public synchronized Set<Pair<ReferenceSource,String>> topicsRemoved(
        final ObjectHashSet<ReferenceSource> toRemove) {

        final Set<Pair<ReferenceSource,String>> toReevaluate = new HashSet<>();
        // Removed sources are handled first: dependencies of surviving dependants are parked as
        // path dependencies and their (dependant, view name) pairs are collected for
        // re-evaluation.
        removeAllFromValueMap(toRemove, toReevaluate);
        // If no value dependencies survive, there is nothing left to prune, and the periodic task
        // is cancelled; otherwise dependencies whose dependent topic is itself being removed are
        // dropped.
        if (!theScalarValueDependencies.isEmpty()) {
            removeTopicsFromValueDependencies(toRemove);
        }
        else {
            closeTask();
        }
        // Path dependencies parked just above only belong to surviving dependants, so this pass
        // only removes entries for removed dependants.
        if (!theScalarPathDependencies.isEmpty()) {
            removeTopicsFromPathDependencies(toRemove);
        }
        return toReevaluate;
    }

    @GuardedBy("caller")
    private void removeAllFromValueMap(final ObjectHashSet<ReferenceSource> toRemove,
        final Set<Pair<ReferenceSource,String>> toReevaluate) {

        ReferenceSourceMappingsImpl.forEach(toRemove, dependency -> {
            if (removeTopicFromValueMap(dependency, toRemove, toReevaluate)) {
                return;
            }
        });
    }

    @GuardedBy("caller")
    private boolean removeTopicFromValueMap(final ReferenceSource topic,
        final ObjectHashSet<ReferenceSource> toRemove,
        final Set<Pair<ReferenceSource,String>> toReevaluate) {

        // Removing the whole set means later passes no longer see this source; a topic with no
        // value dependencies leaves both maps unchanged.
        final ObjectHashSet<ScalarValueDependency> sds = theScalarValueDependencies.remove(topic.getTopicId());
        if (sds == null) {
            return false;
        }
        final String serverName = (topic instanceof RemoteTopic) ? ((RemoteTopic) topic).getServerName() : null;
        final String topicPath = topic.getPath();
        ReferenceSourceMappingsImpl.forEach(sds, dependency -> {
            final ReferenceSource dependant = dependency.getDependentTopic();
            // A dependant removed in the same batch is neither parked nor re-evaluated, so it is
            // not kept alive as a path dependency.
            if (!toRemove.contains(dependant)) {
                addPathDependency(serverName, topicPath, dependency.asPathDependency());
                toReevaluate.add(Pair.of(dependant, dependency.getViewContext().getViewName()));
            }
        });
        // Returns true once the value map has become empty.
        return theScalarValueDependencies.isEmpty();
    }

    @GuardedBy("caller")
    private void removeTopicsFromValueDependencies(final ObjectHashSet<ReferenceSource> toRemove) {
        // Empty keys are gathered and removed after the forEach pass so the map is not changed
        // while it is being walked.
        final IntHashSet dependenciesToRemove = new IntHashSet();
        ReferenceSourceMappingsImpl.forEach(theScalarValueDependencies, (key, value) -> {
            final ObjectHashSet<ScalarValueDependency> dependencies = value;
            dependencies.removeAll(d -> toRemove.contains(d.getDependentTopic()));
            if (dependencies.isEmpty()) {
                dependenciesToRemove.add(key);
            }
        });
        theScalarValueDependencies.removeAll(dependenciesToRemove);
    }

    @GuardedBy("caller")
    private void removeTopicsFromPathDependencies(final ObjectHashSet<ReferenceSource> toRemove) {
        // Explicit iterators let emptied path sets and emptied server maps be removed during the
        // walk without a ConcurrentModificationException.
        final Iterator<Map<String,ObjectHashSet<ScalarPathDependency>>> i1 = theScalarPathDependencies
            .values()
            .iterator();
        while (i1.hasNext()) {
            final Collection<ObjectHashSet<ScalarPathDependency>> serverDependencies = i1.next().values();
            final Iterator<ObjectHashSet<ScalarPathDependency>> i2 = serverDependencies.iterator();
            while (i2.hasNext()) {
                ObjectHashSet<ScalarPathDependency> sds = i2.next();
                sds.removeAll(d -> toRemove.contains(d.getDependentTopic()));
                if (sds.isEmpty()) {
                    i2.remove();
                }
            }
            if (serverDependencies.isEmpty()) {
                i1.remove();
            }
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        // True only when neither a checked nor a waiting dependency remains.
        return theScalarValueDependencies.isEmpty() && theScalarPathDependencies.isEmpty();
    }

    @GuardedBy("caller")
    private void closeTask() {
        if (thePeriodicTask != null) {
            // Passing false lets a check that is already running finish; its own final step sees
            // the empty map and calls this again harmlessly.
            thePeriodicTask.cancel(false);
            thePeriodicTask = null;
        }
    }

    @GuardedBy("caller")
    private void startTask() {
        if (thePeriodicTask == null) {
            thePeriodicTask =
                theExecutor.scheduleWithFixedDelay(this, theTaskFrequency, theTaskFrequency, TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        final IntObjectMap<ObjectHashSet<ScalarValueDependency>> dependencies;
        synchronized (this) {
            // Nothing to check, so the task cancels itself, clearing the field so a later
            // addValueDependency can schedule a fresh one.
            if (theScalarValueDependencies.isEmpty()) {
                if (thePeriodicTask != null) {
                    thePeriodicTask.cancel(true);
                    thePeriodicTask = null;
                }
                return;
            }
            // The map and its sets are copied under the lock so that values can be read and re-evaluation
            // requested without holding this monitor.
            final IntObjectMap<ObjectHashSet<ScalarValueDependency>> copy =
                new IntObjectHashMap<>(theScalarValueDependencies.size());
            ReferenceSourceMappingsImpl.forEach(theScalarValueDependencies,
                (key, value) -> copy.put(key, new ObjectHashSet<>(value)));
            dependencies = copy;
        }
        final Set<Pair<ReferenceSource,TopicViewContext>> toReevaluate = new HashSet<>();
        // The copied sets are new but hold the same dependency objects, so values recorded by
        // needsReevaluate are seen by the stored dependencies.
        checkValueDependencies(dependencies, toReevaluate::add);
        // Collecting into a set first means equal (dependant, context) pairs are requested only
        // once per run, even if several of their sources changed.
        toReevaluate.forEach(p -> p.getSecond().requestReevaluateUpdate(p.getFirst(), null));
        synchronized (this) {
            // Dependencies may have been removed while the lock was released, so emptiness is
            // rechecked before cancelling.
            if (theScalarValueDependencies.isEmpty()) {
                closeTask();
            }
        }
    }

    private static void checkValueDependencies(final IntObjectMap<ObjectHashSet<ScalarValueDependency>> dependencies,
        final Consumer<Pair<ReferenceSource,TopicViewContext>> toReevaluate) {

        ReferenceSourceMappingsImpl.forEach(dependencies, (key, value) -> {
            final ObjectHashSet<ScalarValueDependency> dependencySet = value;
            ReferenceSourceMappingsImpl.forEach(dependencySet, dependency -> {
                final ScalarValueDependency sd = dependency;
                // The source is looked up again through the view context by id; a null result
                // (source gone) skips the dependency without recording anything.
                final ReferenceSource sourceTopic = sd.getViewContext().getTopicForView(key);
                if (sourceTopic != null && needsReevaluate(sourceTopic, sd)) {
                    toReevaluate.accept(Pair.of(sd.getDependentTopic(), sd.getViewContext()));
                }
            });
        });
    }

    /**
     * @return list of current scalar value dependencies for source topic.
     */
    synchronized List<ScalarValueDependency> getValueDependencies(final ReferenceSource source) {
        // Returns a new list, so callers can iterate it after the lock is released without seeing
        // later changes.
        final ObjectHashSet<ScalarValueDependency> dependencies = theScalarValueDependencies.get(source.getTopicId());
        if (dependencies != null) {
            final List<ScalarValueDependency> dependencyList = new ArrayList<>(dependencies.size());
            ReferenceSourceMappingsImpl.forEach(dependencies, dependency -> dependencyList.add(dependency));
            return dependencyList;
        }
        return Collections.emptyList();
    }

    /**
     * @return list of current scalar path dependencies for source path.
     */
    synchronized List<ScalarPathDependency> getPathDependencies(final String serverName, final String path) {
        // A missing server falls back to an empty map so an unknown server and an unknown path
        // both give an empty list.
        final Map<String,ObjectHashSet<ScalarPathDependency>> serverDependencies =
            theScalarPathDependencies.getOrDefault(serverName, Collections.emptyMap());
        final ObjectHashSet<ScalarPathDependency> dependencies = serverDependencies.get(path);
        if (dependencies != null) {
            final List<ScalarPathDependency> dependencyList = new ArrayList<>(dependencies.size());
            ReferenceSourceMappingsImpl.forEach(dependencies, dependency -> dependencyList.add(dependency));
            return dependencyList;
        }
        return Collections.emptyList();
    }

    private static boolean needsReevaluate(final ReferenceSource topic, final ScalarValueDependency sd) {
        final IBytes topicValue = topic.getRetainedBinaryValue();
        // Compares by reference: the scalar is only re-read when the retained value object differs
        // from the one last recorded.
        if (topicValue != sd.getPreviousValue()) {
            final CborScalar topicScalarValue = sd.getViewContext().readForeignScalar(topic, sd.getPointer());
            final CborScalar dependencyValue = sd.getScalarValue();
            // Records the new value and scalar before comparing, so the next run only reacts to a
            // further change.
            sd.modify(topicValue, topicScalarValue);
            // A new retained value whose scalar at the pointer is unchanged still returns false;
            // for example if only an unrelated field changed, the dependant is not re-evaluated.
            return !Objects.equals(topicScalarValue, dependencyValue);
        }
        return false;
    }

}
