/*
 * Keeps, per source topic ID and per topic view name, the set of reference topics that view
 * created from that source, plus foreign scalar arrays stored per source and view. Scalar
 * dependency tracking is forwarded to a separate ScalarDependencies object. A reference topic is
 * itself a ReferenceSource, so the removal queries walk these mappings recursively to find every
 * reference topic derived from a source or view, directly or through other reference topics. The
 * evaluate methods only collect and report, while topicRemoved deletes entries and then hands the
 * whole removed set to the scalar dependencies.
 */
package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.ObjectIdentityHashSet;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of ReferenceSourceMappings
 *
 */
@ThreadSafe
public final class ReferenceSourceMappingsImpl
    implements ReferenceSourceMappings {

    /**
     * Not covered by this object's lock: the methods that only forward to it are unsynchronized,
     * while topicRemoved calls it with the lock held.
     */
    @GuardedBy("itself")
    private final ScalarDependencies theScalarDependencies;

    /**
     * Mapping of topic ID to (map of topic view name to set of reference topic objects)
     */
    @GuardedBy("this")
    private final IntObjectMap<Map<String, ObjectHashSet<ReferenceTopic>>> theReferenceTopics =
        new IntObjectHashMap<>();

    /**
     * mapping source topic IDs to foreign topic scalar values, keyed on view name
     */
    @GuardedBy("this")
    private final IntObjectMap<Map<String, CborScalar[]>> theForeignScalars =
        new IntObjectHashMap<>();

    /**
     * Constructor
     *
     * @param serverThreadPools
     */
    public ReferenceSourceMappingsImpl(
        ServerThreadPools serverThreadPools) {
        // Builds the default scalar dependency tracker from the thread pools; the package-private
        // constructor below accepts any implementation instead.
        this(new ScalarDependenciesImpl(serverThreadPools));
    }

    /**
     * Constructor
     *
     * @param scalarDependencies
     */
    ReferenceSourceMappingsImpl(
        ScalarDependencies scalarDependencies) {
        theScalarDependencies = scalarDependencies;
    }

    @Override
    public synchronized void referenceTopicAdded(
        ReferenceTopic referenceTopic) {
        // Reference topics are filed under the topic they were matched from, then under the name
        // of the view that created them.
        final int sourceId = referenceTopic.getMatchedTopic().getTopicId();
        final String viewName = referenceTopic.getTopicView().getName();
        // HPPC's indexOf gives a slot that indexExists tests and, when absent, indexInsert fills,
        // so the source ID is hashed once for both the lookup and the insert.
        final int viewMapIndex = theReferenceTopics.indexOf(sourceId);
        final ObjectHashSet<ReferenceTopic> referenceTopics;

        if (!theReferenceTopics.indexExists(viewMapIndex)) {
            // An identity set, so two reference topics that are equal but distinct objects are
            // both kept, and a later removal needs the same instance.
            referenceTopics = new ObjectIdentityHashSet<>();
            final Map<String, ObjectHashSet<ReferenceTopic>> viewMap = new HashMap<>();
            viewMap.put(viewName, referenceTopics);
            theReferenceTopics.indexInsert(viewMapIndex, sourceId, viewMap);
        }
        else {
            referenceTopics = theReferenceTopics.indexGet(viewMapIndex)
                .computeIfAbsent(viewName, k -> new ObjectIdentityHashSet<>());
        }

        referenceTopics.add(referenceTopic);
    }

    @Override
    public synchronized void referenceTopicsCreatedByView(
        ReferenceSource source, TopicViewContext viewContext,
        Consumer<ReferenceTopic> referenceTopics) {
        final Map<String, ObjectHashSet<ReferenceTopic>> viewMap =
            theReferenceTopics.get(source.getTopicId());

        if (viewMap != null) {
            final ObjectHashSet<ReferenceTopic> topicSet = viewMap.get(viewContext.getViewName());

            if (topicSet != null) {
                // The consumer is called with this object's lock held, once per reference topic
                // the view created from this source; nothing is reported if either level of the
                // mapping is missing.
                forEach(topicSet, referenceTopics::accept);
            }
        }
    }

    @Override
    public synchronized void evaluateSourceTopicRemoval(ReferenceSource source,
                                                        Consumer<ReferenceTopic> toRemove) {
        final ObjectHashSet<ReferenceTopic> removals = new ObjectIdentityHashSet<>();
        doEvaluateSourceTopicRemoval(source, removals);
        // Callbacks come only after the whole recursive walk, and the identity set reports each
        // reference topic once even if several paths reach it. The source itself is not reported
        // and no mapping is changed.
        forEach(removals, toRemove::accept);
    }

    @Override
    public synchronized void evaluateTopicViewRemoval(final String viewName,
                                                      final Consumer<ReferenceTopic> toRemove) {
        final ObjectHashSet<ReferenceTopic> removals = new ObjectIdentityHashSet<>();
        // Every source topic is scanned because the view name is only the inner key; each
        // reference topic the view made is collected together with everything derived from it.
        forEach(theReferenceTopics, (topicId, viewMap) -> {
            final ObjectHashSet<ReferenceTopic> referenceTopics =
                viewMap.get(viewName);

            if (referenceTopics != null) {
                forEach(referenceTopics, item -> {
                    final ReferenceTopic rt = item;
                    removals.add(rt);
                    doEvaluateSourceTopicRemoval(rt, removals);
                });
            }
        });
        forEach(removals, toRemove::accept);
    }

    @Override
    public synchronized void evaluateRemovalOfTopicViewFromTopic(ReferenceSource source,
                                                                 String viewName,
                                                                 Consumer<ReferenceTopic> toRemove) {
        final ObjectHashSet<ReferenceTopic> removals = new ObjectIdentityHashSet<>();
        final Map<String, ObjectHashSet<ReferenceTopic>> viewMap
            = theReferenceTopics.get(source.getTopicId());

        if (viewMap != null) {
            final ObjectHashSet<ReferenceTopic> referenceTopics = viewMap.get(viewName);
            if (referenceTopics != null) {
                forEach(referenceTopics, item -> {
                    final ReferenceTopic rt = item;
                    removals.add(rt);
                    doEvaluateSourceTopicRemoval(rt, removals);
                });
            }
        }

        forEach(removals, toRemove::accept);
    }

    /**
     * Caller holds the lock. Example: if source A has reference topic B under view v1 and B has
     * reference topic C under v2, removals gains B and then C, while A itself is not added.
     */
    @GuardedBy("caller")
    private void doEvaluateSourceTopicRemoval(ReferenceSource source,
                                              ObjectHashSet<ReferenceTopic> removals) {
        final Map<String, ObjectHashSet<ReferenceTopic>> viewMap =
            theReferenceTopics.get(source.getTopicId());

        if (viewMap != null) {
            viewMap.forEach(
                (tv, rts) -> forEach(rts, item -> {
                    final ReferenceTopic rt = item;
                    removals.add(rt);
                    doEvaluateSourceTopicRemoval(rt, removals);
                }));
        }
    }

    @Override
    public void topicAdded(ReferenceSource topic) {
        // Not synchronized here; this method and the two scalar dependency methods below only
        // forward to the tracker, whose field is annotated as guarding itself.
        theScalarDependencies.topicAdded(topic);
    }

    @Override
    public synchronized Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource topic) {
        // Remove mappings and collect topics that depend on this topic
        final ObjectHashSet<ReferenceSource> toRemove = new ObjectHashSet<>();
        // The removed topic is included so that its own entries are dropped along with those of
        // everything derived from it.
        toRemove.add(topic);
        collectReferenceTopics(topic, toRemove);

        forEach(toRemove, item -> {
            final ReferenceSource topicToRemove = item;
            final int topicToRemoveId = topicToRemove.getTopicId();
            // Whole entries are dropped for each removed topic. This also unlinks every derived
            // reference topic, since the source each was created from is itself in this set.
            theReferenceTopics.remove(topicToRemoveId);
            theForeignScalars.remove(topicToRemoveId);
        });

        // Only the removed topic itself can have a source outside the removed set, so only its
        // membership under that source needs cleaning up here.
        if (topic instanceof ReferenceTopic) {
            removeReferenceTopicFromSourceMappings((ReferenceTopic) topic);
        }

        // The scalar dependency tracker is told about the full removed set, and whatever it
        // returns goes back to the caller.
        return theScalarDependencies.topicsRemoved(toRemove);
    }

    /**
     * Caller holds the lock. Gathers every reference topic derived from source at any depth;
     * unlike the identity-based removal sets, this set compares by equals.
     */
    @GuardedBy("caller")
    private void collectReferenceTopics(
        ReferenceSource source,
        ObjectHashSet<ReferenceSource> topics) {
        final Map<String, ObjectHashSet<ReferenceTopic>> viewMap =
            theReferenceTopics.get(source.getTopicId());

        if (viewMap != null) {
            viewMap.forEach((k, v) -> forEach(v, item -> {
                final ReferenceTopic ref = item;
                topics.add(ref);
                collectReferenceTopics(ref, topics);
            }));
        }
    }

    @GuardedBy("caller")
    private void removeReferenceTopicFromSourceMappings(ReferenceTopic rt) {
        final int matchedTopicId = rt.getMatchedTopic().getTopicId();
        final Map<String, ObjectHashSet<ReferenceTopic>> viewMap =
            theReferenceTopics.get(matchedTopicId);

        if (viewMap != null) {
            String viewName = rt.getTopicView().getName();
            final ObjectHashSet<ReferenceTopic> referenceTopics = viewMap.get(viewName);

            // The short-circuit chain prunes upward: the view entry goes only if rt was present
            // and its set is now empty, and the source entry goes only if no view remains.
            if (referenceTopics != null &&
                referenceTopics.remove(rt) && referenceTopics.isEmpty() &&
                viewMap.remove(viewName) != null && viewMap.isEmpty()) {
                theReferenceTopics.remove(matchedTopicId);
            }
        }
    }

    @Override
    public void addScalarValueDependency(ReferenceSource source,
                                         ScalarValueDependency dependency) {
        theScalarDependencies.addValueDependency(source, dependency);
    }

    @Override
    public void addScalarPathDependency(String serverName,
                                        String path,
                                        ScalarPathDependency dependency) {
        theScalarDependencies.addPathDependency(serverName, path, dependency);
    }

    @Override
    public synchronized void storeForeignScalars(
        ReferenceSource source,
        String viewName,
        CborScalar[] scalars) {
        final int sourceId = source.getTopicId();

        Map<String, CborScalar[]> viewMap = theForeignScalars.get(sourceId);

        // A null array clears the stored scalars for this view, and the source's entry is dropped
        // once no view holds any; a non-null array replaces any earlier one.
        if (scalars != null) {
            if (viewMap == null) {
                viewMap = new HashMap<>();
                theForeignScalars.put(sourceId, viewMap);
            }
            viewMap.put(viewName, scalars);
        }
        else {
            if (viewMap != null && viewMap.remove(viewName) != null && viewMap.isEmpty()) {
                theForeignScalars.remove(sourceId);
            }
        }
    }

    @Override
    public synchronized CborScalar[] getForeignScalars(ReferenceSource source,
                                                       String viewName) {
        final Map<String, CborScalar[]> viewMap = theForeignScalars.get(source.getTopicId());

        // Null when nothing is stored for this source or for this view.
        return viewMap != null ? viewMap.get(viewName) : null;
    }

    /**
     * True only when the reference topic map, the foreign scalar map and the scalar dependency
     * tracker are all empty.
     */
    synchronized boolean isEmpty() {
        return theReferenceTopics.isEmpty() && theForeignScalars.isEmpty() &&
               theScalarDependencies.isEmpty();
    }

    /**
     * Iterates the set passing each element, in turn, to the procedure.
     * @param set the set
     * @param procedure the procedure
     * @param  <T> the type of element
     */
    static <T> void forEach(ObjectHashSet<T> set, ObjectProcedure<? super T> procedure) {
        // Thin wrappers that let lambdas be passed as HPPC procedures; the procedure that HPPC's
        // forEach returns is discarded.
        set.forEach(procedure);
    }

    /**
     * Iterates the map passing each key and value, in turn, to the procedure.
     * @param map the map
     * @param procedure the procedure
     * @param  <T> the type of value
     */
    static <T> void forEach(IntObjectMap<T> map, IntObjectProcedure<? super T> procedure) {
        map.forEach(procedure);
    }

}
