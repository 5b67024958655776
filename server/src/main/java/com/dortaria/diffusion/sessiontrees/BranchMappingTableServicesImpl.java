/*
 * Manages branch mapping tables. Each table is converted to an internal form with canonical paths
 * and parsed session filters, checked for permissions, stored in a BranchMappingTree and saved
 * through a file store. start() replays saved tables into the tree. putBranchMappingTable
 * validates a table and then applies it through putLocal, while replaceLocal and removeLocal call
 * putLocal directly without checkPutPermissions. A table with no mappings means removal: the tree
 * drops the table and the file store deletes the branch.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link BranchMappingTableServices}.
 *
 */
@ThreadSafe
public class BranchMappingTableServicesImpl
        implements BranchMappingTableServices, ReplaceableReplicableServices<SessionTrees.BranchMappingTable> {

    /**
     * Permission set used to filter each listed branch by the requesting session's read access.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.READ_TOPIC);
    private final BranchMappingTableFileStore theFileStore;
    private final BranchMappingTree theBranchMappingTree;
    private final SessionIndex theSessionIndex;
    private final SessionPathServices theSessionPathServices;
    private final Authorisation theAuthorisation;

    /**
     * Constructor.
     *
     * @param fileStore file store.
     * @param branchMappingTree the branch mapping tree.
     * @param sessionIndex the session index for filters.
     * @param sessionPathServices the session path services.
     * @param authorisation the authorisation.
     */
    public BranchMappingTableServicesImpl(
            BranchMappingTableFileStore fileStore,
            BranchMappingTree branchMappingTree,
            SessionIndex sessionIndex,
            SessionPathServices sessionPathServices,
            Authorisation authorisation) {
        theFileStore = fileStore;
        theBranchMappingTree = branchMappingTree;
        theSessionIndex = sessionIndex;
        theSessionPathServices = sessionPathServices;
        theAuthorisation = authorisation;
    }

    @Override
    public final synchronized void start() {
        // Each saved table is converted and placed in the tree. The method is synchronized, so no
        // put can interleave with the restore.
        theFileStore.restore(branchMappingTable -> theBranchMappingTree.put(
                theSessionPathServices,
                convertToInternalTable(branchMappingTable)));
    }

    @Override
    public final void stop() {
        // No action
    }

    /**
     * Synchronized so that validation and application happen together and the previous table
     * checked by checkPutPermissions is the one replaced. Only InvalidBranchMappingException is
     * turned into a failed future; any other exception propagates to the caller.
     */
    @Override
    public synchronized CompletableFuture<Void> putBranchMappingTable(
            SessionDescription session,
            SessionTrees.BranchMappingTable branchMappingTable) {
        CompletableFuture<Void> cf = new CompletableFuture<>();
        try {
            putLocal(validateBranchMappingTable(branchMappingTable));
            cf.complete(null);
        }
        catch (SessionTrees.InvalidBranchMappingException ex) {
            cf.completeExceptionally(ex);
        }
        return cf;
    }

    @Override
    public final SessionTrees.BranchMappingTable getBranchMappingTable(@PathPermissions(PathPermission.READ_TOPIC) String sourceBranch) {
        // Access is checked before the lookup. A missing table gives null, which
        // GetBranchMappingTableService turns into an empty table.
        AccessControl.check(READ_TOPIC_ACCESS_PERMISSIONS, sourceBranch);
        final InternalBranchMappingTable internalTable = theBranchMappingTree.get(sourceBranch);
        return internalTable == null ? null : convertFromInternalTable(internalTable);
    }

    @Override
    public final List<String> getSessionTreeBranches(AuthenticatedPrincipal session) {
        // Lists only the branches the session may read, unlike the protected overload below, which
        // lists all of them.
        return theBranchMappingTree
                .getAll()
                .map(InternalBranchMappingTable::getSessionTreeBranch)
                .filter(branch -> theAuthorisation.hasPathAccess(session, READ_TOPIC_PERMISSIONS, branch))
                .collect(Collectors.toList());
    }

    /**
     * Conversion may throw InvalidBranchMappingException, and only then are permissions checked
     * against both the new mappings and any mappings being replaced.
     */
    protected final InternalBranchMappingTable validateBranchMappingTable(SessionTrees.BranchMappingTable branchMappingTable){
        final InternalBranchMappingTable internalTable = convertToInternalTable(branchMappingTable);
        theBranchMappingTree.checkPutPermissions(internalTable);
        return internalTable;
    }

    /**
     * The tree is updated before the file store, so the persisted form is produced from the
     * validated internal table.
     */
    protected final void putLocal(InternalBranchMappingTable table) {
        theBranchMappingTree.put(theSessionPathServices, table);
        if (!table.getBranchMappings().isEmpty()) {
            theFileStore.add(convertFromInternalTable(table));
        }
        else {
            theFileStore.remove(table.getSessionTreeBranch());
        }
    }

    @Override
    public final void replaceLocal(SessionTrees.BranchMappingTable table) {
        putLocal(convertToInternalTable(table));
    }

    @Override
    public final void removeLocal(String sessionTreeBranch) {
        // Removal is expressed as an empty table, which both the tree and putLocal treat as
        // deletion.
        putLocal(new InternalBranchMappingTable(sessionTreeBranch, Collections.emptyList()));
    }

    protected final List<String> getSessionTreeBranches() {
        return theBranchMappingTree
                .getAll()
                .map(InternalBranchMappingTable::getSessionTreeBranch)
                .collect(Collectors.toList());
    }

    protected final BranchMappingTableFileStore getFileStore() {
        return theFileStore;
    }

    /**
     * Errors are reported with the mapping's index. For example, a bad filter in the third mapping
     * gives "Branch mapping at index 2 has an invalid session filter: ", followed by only the
     * first parse error. The source branch is checked after all mappings, so a bad mapping is
     * reported before a bad source branch.
     */
    private InternalBranchMappingTable convertToInternalTable(
            SessionTrees.BranchMappingTable branchMappingTable) {
        final List<SessionTrees.BranchMapping> suppliedMappings = branchMappingTable.getBranchMappings();
        final List<InternalBranchMapping> mappings = new ArrayList<>(suppliedMappings.size());
        for (int i = 0; i < suppliedMappings.size(); i++) {
            try {
                mappings.add(toBranchMapping(suppliedMappings.get(i)));
            }
            catch (ParseQueryException e) {
                ErrorReport errorReport = e.getErrors().get(0);

                throw new SessionTrees.InvalidBranchMappingException(
                    "Branch mapping at index " + i + " has an invalid session filter: " + errorReport);
            }
            catch (SessionTrees.InvalidBranchMappingException e) {
                throw new SessionTrees.InvalidBranchMappingException(
                    "Branch mapping at index " + i + " has an invalid target branch");
            }
        }

        return new InternalBranchMappingTable(
            canonicaliseAndValidatePath(branchMappingTable.getSessionTreeBranch()),
            mappings);
    }

    private InternalBranchMapping toBranchMapping(SessionTrees.BranchMapping mapping)
        throws ParseQueryException{
        String sessionFilter = mapping.getSessionFilter();
        // Keeps both the filter text and its parsed form for testing sessions later.
        return new InternalBranchMapping(
            sessionFilter,
            canonicaliseAndValidatePath(mapping.getTopicTreeBranch()),
            theSessionIndex.parseQueryExcluding(sessionFilter, ClientType.REST));
    }

    /**
     * Validity is checked on the canonical form, and that form is what gets stored. For target
     * branches, convertToInternalTable replaces this message with an indexed one.
     */
    private static String canonicaliseAndValidatePath(String path) {
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new SessionTrees.InvalidBranchMappingException("Branch mapping table has an invalid source branch");
        }
        return canonical;
    }

    private static SessionTrees.BranchMappingTable convertFromInternalTable(
            InternalBranchMappingTable internalTable) {
        // Builds a new list, so the returned table does not share its mapping list with the
        // internal table.
        return new BranchMappingTableImpl(
                internalTable.getSessionTreeBranch(),
                internalTable.getBranchMappings().stream().collect(Collectors.toList()));
    }

    private static final ImmutableEnumSet READ_TOPIC_ACCESS_PERMISSIONS = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

}
