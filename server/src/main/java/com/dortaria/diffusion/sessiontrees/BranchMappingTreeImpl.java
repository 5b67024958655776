/*
 * Holds branch mapping tables in two hierarchical indexes. byPath is keyed by source session-tree
 * branch, and byTarget is keyed by each topic-tree branch and holds the set of tables that map to
 * it. put updates both indexes under the monitor and then tells SessionPathServices about the new
 * mappings. Lookups take the tables at or above a session path, use the first mapping whose filter
 * matches the session, and append the remaining suffix to that mapping's topic branch.
 * sessionPathsFor runs the other way, from a topic path to session paths.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link BranchMappingTree} implementation.
 *
 */
@ThreadSafe
public final class BranchMappingTreeImpl implements BranchMappingTree {
    /**
     * Indexed by source session tree branch.
     */
    private final HierarchyIndex<InternalBranchMappingTable> byPath = new HierarchyIndexBuilder<
            InternalBranchMappingTable>()
        .withParentLinks(true)
        .build();

    /**
     * Indexed by topic tree branch
     */
    private final HierarchyIndex<Set<InternalBranchMappingTable>> byTarget = new HierarchyIndexBuilder<
            Set<InternalBranchMappingTable>>()
        .withParentLinks(true)
        .build();

    private final TopicTree topicTree;

    public BranchMappingTreeImpl(TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public synchronized void checkPutPermissions(@PathPermissions(value = PathPermission.MODIFY_TOPIC, path = ".getSessionTreeBranch()")
                                                 InternalBranchMappingTable table) {
        // Replacing a table needs MODIFY_TOPIC on the source branch and EXPOSE_BRANCH on every new
        // target, and also on every target being replaced.
        AccessControl.check(MODIFY_TOPIC_ACCESS_PERMISSIONS, table.getSessionTreeBranch());
        table.getBranchMappings().forEach(
            BranchMappingTreeImpl::checkExposeBranchPermission);
        final InternalBranchMappingTable previous = byPath.find(table.getSessionTreeBranch());
        if (previous != null ) {
            final List<InternalBranchMapping> previousBranchMappings =
                previous.getBranchMappings();

            previousBranchMappings.forEach(BranchMappingTreeImpl::checkExposeBranchPermission);
        }
    }
    @Override
    public synchronized void put(SessionPathServices sessionPathServices, InternalBranchMappingTable table) {
        final String sourceBranch = table.getSessionTreeBranch();
        final List<InternalBranchMapping> branchMappings = table.getBranchMappings();
        // The previous table is unlinked from each of its targets before the entry is replaced.
        // Returning null drops the source entry when the new table is empty.
        byPath.compute(sourceBranch, previous -> {
            if (previous != null) {
                previous.getBranchMappings().forEach(bm -> byTarget.compute(
                        bm.getTopicTreeBranch(),
                        e -> removeFrom(e, previous)));
            }
            return branchMappings.isEmpty() ? null : table;
        });

        // Because each target holds a set, a table with several mappings to the same target is
        // recorded there once.
        branchMappings.forEach(bm -> byTarget.compute(bm.getTopicTreeBranch(),e -> setWith(e, table)));

        sessionPathServices.updatePotentialSessionPaths(sourceBranch, branchMappings);
    }

    private static final ImmutableEnumSet MODIFY_TOPIC_ACCESS_PERMISSIONS = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);
    private static void checkExposeBranchPermission(
            @PathPermissions(value = PathPermission.EXPOSE_BRANCH, path = ".getTopicTreeBranch()") InternalBranchMapping branchMapping) {
        AccessControl.check(EXPOSE_BRANCH_ACCESS_PERMISSIONS, branchMapping.getTopicTreeBranch());
    }

    private static final ImmutableEnumSet EXPOSE_BRANCH_ACCESS_PERMISSIONS = ImmutableEnumSet.of(PathPermission.EXPOSE_BRANCH);
    /**
     * Copies instead of mutating, so a set stored in the index is never changed in place. An empty
     * result becomes null, which removes the target key.
     */
    private static Set<InternalBranchMappingTable> removeFrom(
            Set<InternalBranchMappingTable> existing,
            InternalBranchMappingTable table) {
        if (existing == null) {
            return null;
        }
        final Set<InternalBranchMappingTable> result = new HashSet<>(existing);
        result.remove(table);
        return result.isEmpty() ? null : result;
    }

    private static Set<InternalBranchMappingTable> setWith(
            Set<InternalBranchMappingTable> existing,
            InternalBranchMappingTable table) {
        final Set<InternalBranchMappingTable> result = existing == null ? new HashSet<>() : new HashSet<>(existing);
        result.add(table);
        return result;
    }

    @Override
    public Set<String> sessionPathsFor(String topicPath) {
        // Visits target branches at or above topicPath. For example, a table with source "s" and
        // target "a/b", queried with "a/b/c", gives suffix "/c" and session path "s/c". The
        // immutable empty seed is replaced by a new HashSet on first use, and later branch points
        // add into that set.
        return byTarget.reverseReduce(
                topicPath,
                Collections.emptySet(),
                (previous, branchPoint, value) -> {
                    final String suffix = topicPath.substring(branchPoint.length());
                    return value
                            .stream()
                            .map(bmt -> bmt.getSessionTreeBranch() + suffix)
                            .collect(Collectors.toCollection(() -> previous.isEmpty() ? new HashSet<>() : previous));
                });
    }

    @Override
    public boolean isPotentialSessionPathWithTargetTopic(String path) {
        // Ignores session filters and is true if any mapping of any table at or above the path
        // leads to an existing topic.
        return byPath.reverseValues(path)
                .flatMap(bmt -> {
                    final String suffix = path.substring(bmt.getSessionTreeBranch().length());
                    return bmt.getTopicTreeBranches()
                            .stream()
                            .map(branch -> branch + suffix)
                            .map(topicTree::findTopic);
                })
                .anyMatch(Objects::nonNull);
    }

    @Override
    public boolean belongsToSourceBranch(String path) {
        return byPath.find(path) != null;
    }

    /**
     * The first matching mapping wins, in stream and list order. If none matches, the session path
     * itself is looked up as a topic path. For example, with source "s" and mappings [A→"t1",
     * B→"t2"], a session matching only B resolves "s/x" to "t2/x".
     */
    private Topic targetFor(Stream<InternalBranchMappingTable> bmts, String path, SessionProperties properties) {
        return topicTree.findTopic(bmts
                .flatMap(bmt -> {
                    final String suffix = path.substring(bmt.getSessionTreeBranch().length());
                    return bmt.getBranchMappings()
                            .stream()
                            .filter(m -> m.test(properties))
                            .map(bm -> bm.getTopicTreeBranch() + suffix);
                })
                .findFirst()
                .orElse(path));
    }

    @Override
    public Topic targetFor(String sessionPath, ClientSession session) {
        return targetFor(byPath.reverseValues(sessionPath), sessionPath, session.getSessionProperties());
    }

    @Override
    public BranchMappingQuery.BranchMappingsForSessionPath forSessionPath(String sessionPath) {
        // The tables are collected once, so the returned function can be applied to many sessions;
        // it reflects the tree as it was at this call.
        final List<InternalBranchMappingTable> mappings = byPath.reverseValues(sessionPath).collect(Collectors.toList());
        return session -> targetFor(mappings.stream(), sessionPath, session.getSessionProperties());
    }

    @Override
    public Stream<InternalBranchMappingTable> getAll() {
        // Descendants of the empty path cover every stored table.
        return byPath.descendants("");
    }

    @Override
    public InternalBranchMappingTable get(String sessionTreeBranch) {
        return byPath.find(sessionTreeBranch);
    }

}
