package com.dortaria.diffusion.client.features.control.topics;

/**
 * The session trees feature: branch mapping tables.
 */
public interface SessionTrees {

    /**
     * Maps a session tree branch to topic tree branches by session filters.
     */
    interface BranchMappingTable {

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
    }

    /**
     * Thrown when a branch mapping table is not valid.
     */
    class InvalidBranchMappingException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public InvalidBranchMappingException(String message) {
            super(message);
        }
    }
}
