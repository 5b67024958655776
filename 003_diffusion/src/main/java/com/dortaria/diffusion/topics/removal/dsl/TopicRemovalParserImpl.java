/*
 * Turns a policy string into a policy object. The inherited parse lexes, parses and visits the
 * text, building the condition through the factory. The factory then combines that condition with
 * the remove selector the visitor captured. Factory failures at this last step join the same error
 * list as syntax and criterion errors.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory.Policy;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory.PolicyCondition;

import net.jcip.annotations.Immutable;

/**
 * A topic removal policy parser.
 * <P>
 * Thread-safe if the policy factory is thread-safe.
 */
@Immutable
public final class TopicRemovalParserImpl<P extends Policy, C extends PolicyCondition> extends
    AbstractTopicRemovalParser<C> implements TopicRemovalParser<P> {
    private final TopicRemovalPolicyFactory<P, C> theFactory;

    /**
     * Construct.
     */
    public TopicRemovalParserImpl(TopicRemovalPolicyFactory<P, C> factory) {
        theFactory = factory;
    }

    @Override
    public P parse(String inputString) throws TopicRemovalPolicyParseException {
        // Each call gets a new error list and visitor, because the visitor remembers which
        // criteria it has seen and the selector it found.
        final ErrorReports errorReports = new ErrorReports();
        final TopicRemovalVisitor<P, C> visitor = new TopicRemovalVisitor<>(theFactory, errorReports);

        final C result = parse(inputString, visitor, errorReports);

        try {
            return theFactory.policy(result, visitor.getRemoveSelector());
        }
        catch (TopicRemovalPolicyFactoryException ex) {
            errorReports.add(1, 0, ex.getMessage());
            throw new TopicRemovalPolicyParseException(errorReports.asList());
        }
    }
}
