package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Remembers whether topic selections and selectors select a topic path, so that sessions that share selections or
 * selectors do not repeat the work for the same path.
 */
public interface SelectionCache {

    /**
     * A cache that remembers nothing.
     */
    SelectionCache NO_CACHE = new SelectionCache() {
        @Override
        public boolean selects(TopicSelections selections, String topicPath, Evaluation evaluation) {
            return evaluation.selects(this, topicPath);
        }

        @Override
        public boolean confirmSelects(InternalTopicSelector selector, String topicPath) {
            return selector.confirmSelects(topicPath);
        }

        @Override
        public void reset() {
            // Nothing is remembered.
        }
    };

    /**
     * Evaluates whether topic selections select a path.
     */
    @FunctionalInterface
    interface Evaluation {

        /**
         * @param cache the cache to use for the selectors
         * @param topicPath the topic path
         * @return whether the path is selected
         */
        boolean selects(SelectionCache cache, String topicPath);
    }

    /**
     * Whether topic selections select a path, evaluating them if the answer is not known.
     *
     * @param selections the topic selections
     * @param topicPath the topic path
     * @param evaluation evaluates the selections
     * @return whether the path is selected
     */
    boolean selects(TopicSelections selections, String topicPath, Evaluation evaluation);

    /**
     * Whether a selector selects a path, asking the selector if the answer is not known.
     *
     * @param selector the selector
     * @param topicPath the topic path
     * @return whether the path is selected
     */
    boolean confirmSelects(InternalTopicSelector selector, String topicPath);

    /**
     * Forget everything remembered.
     */
    void reset();
}
