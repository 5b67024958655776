/*
 * Memoises selection answers for a single topic path. Each lookup first calls forPath, which
 * clears both maps whenever the path differs from the last one seen, so every stored answer
 * belongs to thePath.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link SelectionCache} for one topic path at a time. Answers for another path replace everything remembered.
 */
@NotThreadSafe
public final class TopicPathSelectionCache implements SelectionCache {

    private final Map<TopicSelections, Boolean> theSelections = new HashMap<>();
    private final Map<InternalTopicSelector, Boolean> theSelectors = new HashMap<>();
    private String thePath;

    @Override
    public boolean selects(TopicSelections selections, String topicPath, Evaluation evaluation) {
        // This must run before the lookup so that no answer stored for a different path is
        // returned.
        forPath(topicPath);
        final Boolean known = theSelections.get(selections);
        if (known != null) {
            return known;
        }
        // The evaluation is given this cache, so any selector checks it makes are also memoised
        // for the same path.
        final boolean result = evaluation.selects(this, topicPath);
        theSelections.put(selections, result);
        return result;
    }

    @Override
    public boolean confirmSelects(InternalTopicSelector selector, String topicPath) {
        forPath(topicPath);
        // The selector is asked only on the first call for each path; later calls return the
        // stored Boolean.
        return theSelectors.computeIfAbsent(selector, s -> s.confirmSelects(topicPath));
    }

    @Override
    public void reset() {
        theSelections.clear();
        theSelectors.clear();
        thePath = null;
    }

    private void forPath(String topicPath) {
        // After reset thePath is null, so the next call with any path starts a fresh set; a null
        // topicPath would throw here.
        if (!topicPath.equals(thePath)) {
            reset();
            thePath = topicPath;
        }
    }
}
