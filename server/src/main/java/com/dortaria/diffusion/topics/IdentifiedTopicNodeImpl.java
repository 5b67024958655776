package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.TopicContext;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link TopicNodeImpl} that carries a topic id.
 * <p>
 * A plain instance of this class stands in the tree for a potential session path that has no topic. Topics extend it
 * and decide for themselves whether they are potential session paths.
 */
@ThreadSafe
public class IdentifiedTopicNodeImpl extends TopicNodeImpl implements IdentifiedTopicNode {

    private final int theTopicId;

    /**
     * Constructor.
     *
     * @param path the path in the topic tree
     * @param context the context in which this node is bound
     * @param topicId the topic id
     */
    public IdentifiedTopicNodeImpl(String path, TopicContext context, int topicId) {
        super(path, context);
        theTopicId = topicId;
    }

    @Override
    public final int getTopicId() {
        return theTopicId;
    }

    /**
     * A node of this class that is not a topic exists only to hold a potential session path.
     */
    @Override
    public boolean isPotentialSessionPath() {
        return true;
    }
}
