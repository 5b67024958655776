package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.topics.Topic;

import java.util.Set;

/**
 * Resolves the paths of the session tree to topics, by the branch mapping
 * tables.
 */
public interface BranchMappingQuery {

    /**
     * The resolution of one session path, for any session.
     */
    @FunctionalInterface
    interface BranchMappingsForSessionPath {

        /**
         * @param session a session
         * @return the topic the path refers to for the session, or {@code null}
         */
        Topic targetFor(ClientSession session);
    }

    /**
     * @param sessionPath a path of the session tree
     * @param session a session
     * @return the topic the path refers to for the session, or {@code null}
     */
    Topic targetFor(String sessionPath, ClientSession session);

    /**
     * @param sessionPath a path of the session tree
     * @return its resolution for any session
     */
    BranchMappingsForSessionPath forSessionPath(String sessionPath);

    /**
     * @param topicPath the path of a topic
     * @return the session paths that may refer to the topic
     */
    Set<String> sessionPathsFor(String topicPath);

    /**
     * @param path a path of the session tree
     * @return whether some mapping of the path refers to an existing topic
     */
    boolean isPotentialSessionPathWithTargetTopic(String path);

    /**
     * @param path a path
     * @return whether the path is a branch of the session tree that has a table
     */
    boolean belongsToSourceBranch(String path);
}
