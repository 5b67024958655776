package com.dortaria.diffusion.sessiontrees;

import java.util.stream.Stream;

/**
 * The branch mapping tables of the server.
 */
public interface BranchMappingTree extends BranchMappingQuery {

    /**
     * Checks that the current security context may put a table.
     *
     * @param table the table
     * @throws com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException if not
     */
    void checkPutPermissions(InternalBranchMappingTable table);

    /**
     * Puts a table, replacing any table of its branch; a table without
     * mappings removes it.
     *
     * @param sessionPathServices told of the session paths the table makes possible
     * @param table the table
     */
    void put(SessionPathServices sessionPathServices, InternalBranchMappingTable table);

    /** @return all the tables */
    Stream<InternalBranchMappingTable> getAll();

    /**
     * @param sessionTreeBranch a branch of the session tree
     * @return its table, or {@code null}
     */
    InternalBranchMappingTable get(String sessionTreeBranch);
}
