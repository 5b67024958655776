/*
 * Chain node that adds a fixed path fragment. For each add, update or remove event, it pushes the
 * fragment onto the shared path stack, hands the event to the next node through the evaluation
 * context, and pops the fragment afterwards. Node equality and hashing use only the fragment.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Processor that inserts a constant into the path.
 *
 * <p>A single fragment is wrapped ready for when it is time to match/extract.
 *
 *
 */
@Immutable
final class ConstantProcessor extends AbstractChainNode {
    /**
     * The fragment.
     */
    private final String theFragment;

    /**
     * Constructor.
     *
     * @param nextNode
     *            the next node in the chain
     * @param pathMapping
     *            the path mapping
     */
    ConstantProcessor(ChainNode nextNode, ConstantPathMapping pathMapping) {
        super(nextNode);
        // The constant is read once from the mapping and kept for the life of the node.
        theFragment = pathMapping.getConstant();
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue) {
        path.push(theFragment);
        try {
            evaluationContext.add(next(), viewContext, path, newValue);
        } finally {
            // Popping in finally keeps the shared stack balanced, even if a later node throws.
            path.pop();
        }
    }

    @Override
    public void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        path.push(theFragment);
        try {
            evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
        } finally {
            path.pop();
        }
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue) {
        path.push(theFragment);
        try {
            evaluationContext.remove(next(), viewContext, path, oldValue);
        } finally {
            path.pop();
        }
    }

    /**
     * @return the fragment
     */
    String getFragment() {
        return theFragment;
    }

    @Override
    int nodeHashCode() {
        // This hash agrees with nodeEquals, which compares only the fragment.
        return theFragment.hashCode();
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof ConstantProcessor)) {
            return false;
        }
        ConstantProcessor other = (ConstantProcessor) obj;
        // Two constant nodes with the same fragment are equal whatever their next nodes are.
        return theFragment.equals(other.theFragment);
    }
}
