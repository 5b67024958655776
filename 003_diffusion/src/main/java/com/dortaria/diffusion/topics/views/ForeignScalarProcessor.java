/*
 * Pushes the foreign scalar that the evaluation context holds at a fixed node index onto the path
 * stack, passes the add, update or remove on to the next chain node, then pops the scalar again.
 * Each of the three callbacks wraps the downstream call in a push and a pop, so the stack is back
 * to its earlier depth once the call returns. Equality and hashing depend only on the index.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Push a foreign scalar value onto the stack.
 *
 */
@Immutable
final class ForeignScalarProcessor extends AbstractChainNode {
    /**
     * Index given to getForeignScalar to choose which of the context's foreign scalars is pushed;
     * it is also the only field compared by nodeEquals.
     */
    private final int theNodeIndex;

    ForeignScalarProcessor(ChainNode node, int nodeIndex) {
        super(node);
        theNodeIndex = nodeIndex;
    }

    @Override
    public void add(
            TopicViewEvaluationContext evaluationContext,
            TopicViewContext viewContext, PathStack path, IBytes value) {
        path.push(evaluationContext.getForeignScalar(theNodeIndex));
        evaluationContext.add(next(), viewContext, path, value);
        // The pop runs after the downstream call returns, so later siblings and callers see the
        // stack as it was before the push.
        path.pop();
    }

    @Override
    public void update(
            TopicViewEvaluationContext evaluationContext,
            TopicViewContext viewContext, PathStack path,
            IBytes oldValue, IBytes newValue, IBytes delta) {
        path.push(evaluationContext.getForeignScalar(theNodeIndex));
        evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
        path.pop();

    }

    @Override
    public void remove(
            TopicViewEvaluationContext evaluationContext,
            TopicViewContext viewContext, PathStack path, IBytes oldValue) {
        path.push(evaluationContext.getForeignScalar(theNodeIndex));
        evaluationContext.remove(next(), viewContext, path, oldValue);
        path.pop();
    }

    int getNodeIndex() {
        return theNodeIndex;
    }

    @Override
    int nodeHashCode() {
        return Objects.hash(Integer.valueOf(theNodeIndex));
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof ForeignScalarProcessor)) {
            return false;
        }
        final ForeignScalarProcessor other = (ForeignScalarProcessor) obj;
        return theNodeIndex == other.theNodeIndex;
    }
}
