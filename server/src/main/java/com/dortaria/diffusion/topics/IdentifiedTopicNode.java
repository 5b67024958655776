package com.dortaria.diffusion.topics;

/**
 * A {@link TopicNode} that has a topic identity, either because it is a topic or because it holds a potential
 * session path.
 */
public interface IdentifiedTopicNode extends TopicNode {

    /**
     * @return the local topic id
     */
    int getTopicId();
}
