package com.dortaria.diffusion.client.features.control.topics;

import java.util.List;

/**
 * The session trees feature: branch mapping tables.
 */
public interface SessionTrees {

    /**
     * Maps a session tree branch to topic tree branches by session filters.
     */
    interface BranchMappingTable {

        /**
         * @return the session tree branch
         */
        String getSessionTreeBranch();

        /**
         * @return the mappings, in order of precedence
         */
        List<BranchMapping> getBranchMappings();


        /**
         * Builds branch mapping tables.
         */
        interface Builder {
        }
    }

    /**
     * A session filter and the topic tree branch it maps to.
     */
    interface BranchMapping {

        /**
         * @return the session filter
         */
        String getSessionFilter();

        /**
         * @return the topic tree branch that sessions matching the filter see
         */
        String getTopicTreeBranch();

    }

    /**
     * Thrown when a branch mapping table is not valid.
     */
    class InvalidBranchMappingException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public InvalidBranchMappingException(String message) {
            super(message);
        }
    }
}
