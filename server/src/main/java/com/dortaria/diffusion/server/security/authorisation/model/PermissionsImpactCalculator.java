package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.DSLParser;
import com.dortaria.diffusion.security.persistence.dsl.SecurityCommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLParser;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.CommandScript;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView;
import com.dortaria.diffusion.topics.collections.PathFilterImpl;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * When the permissions change, determines the impact (i.e. the roles/paths
 * subject to read-topic permission changes) and notifies the listener.
 */
@Immutable
public final class PermissionsImpactCalculator implements Startable {
    /**
     * Bit mask of READ_TOPIC alone, in the same long encoding that asLong gives any permission
     * set, so a change test is one XOR and AND.
     */
    private static final long READ_TOPIC_LONG = ImmutableEnumSet.of(
        PathPermission.READ_TOPIC).asLong();
    private final DSLParser<SecurityCommandProcessor> parser =
        new SecurityDSLParser();
    private final PermissionIndexes permissionIndexes;

    private final PermissionsListener listener;

    /**
     * The indexes that provide information about path and role relationships
     * are passed in so that permission change evaluation can be based on
     * them. The listener passed is used to notify when permissions change.
     * <p>
     * Once started creates a listener on the permissionIndexes which will then
     * perform the permission change evaluation automatically.
     */
    public PermissionsImpactCalculator(
        PermissionIndexes permissionIndexes,
        PermissionsListener listener) {
        super();
        this.permissionIndexes = permissionIndexes;
        this.listener = listener;
    }

    /**
     * {@link Startable#start()}
     */
    @Override
    public void start() {
        permissionIndexes.addListener(new PermissionIndexes.Listener() {
            @Override
            public void onPermissionsReplaced(
                SecurityModel oldModel,
                PermissionIndexesImpl.Indexes oldIndex,
                SecurityModel newModel,
                PermissionIndexesImpl.Indexes newIndex) {
                // A new instance is made for each notification and used only within this callback.
                final ReadTopicChanges changes = new ReadTopicChanges(
                    oldModel, oldIndex.getPathPermissions(),
                    newModel, newIndex.getPathPermissions());
                // Both models are scanned so that assignments and isolated paths present in only
                // the old or only the new model are compared. Role inclusion changes are handled
                // apart because they change inherited permissions without any assignment changing.
                evaluateModelPathAssignments(oldModel, changes);
                evaluateModelPathAssignments(newModel, changes);
                evaluateModelRoleInclusions(oldModel, newModel, changes);
                changes.notifyListener(listener);
            }

            @Override
            public void onPermissionsChanged(
                CommandScript script,
                SecurityModel oldModel,
                PermissionIndexesImpl.Indexes oldIndex,
                SecurityModel newModel,
                PermissionIndexesImpl.Indexes newIndex) {
                final ReadTopicChanges changes = new ReadTopicChanges(
                    oldModel, oldIndex.getPathPermissions(),
                    newModel, newIndex.getPathPermissions());
                // Only commands that can alter read-topic permissions, role includes or isolation
                // are evaluated. The rest are accepted and ignored.
                final BatchParser writer = new BatchParser(
                    new ScriptToReadTopicChangesProcessor(changes));
                script.serialise(writer);
                // Text after the last line feed is parsed only here, so flush must follow
                // serialise before any notification.
                writer.flush();
                changes.notifyListener(listener);
            }
        });
    }

    /**
     * {@link Startable#stop()}
     */
    @Override
    public void stop() {
        // nothing to stop
    }

    //
    // PRIVATE METHODS
    //

    /**
     * Evaluate the permissions change for the given model.
     *
     * @param model the security model for which to consider changes
     * @param changes to calculate the roles and paths changed
     */
    static private void evaluateModelPathAssignments(
        SecurityModel model,
        ReadTopicChanges changes) {

        // Default assignments are evaluated at the empty path, which stands for the role's
        // defaults.
        model.getDefaultPathAssignments()
            .keySet()
            .forEach(role -> changes.evaluatePathPermissions(role, ""));

        model.getPathAssignments().forEach(
            (role, pp) -> pp.keySet().forEach(
                path -> changes.evaluatePathPermissions(role, path)));

        for (String path : model.getIsolatedPaths()) {
            changes.evaluateIsolatedPath(path);
        }
    }

    /**
     * Evaluate the permission change for the role include changes.
     */
    static private void evaluateModelRoleInclusions(
        SecurityModel oldModel,
        SecurityModel newModel,
        ReadTopicChanges changes) {

        Set<Map.Entry<String, Set<String>>> oldRelations =
            oldModel.getRoleHierarchy().getRoleRelations().entrySet();
        Set<Map.Entry<String, Set<String>>> newRelations =
            newModel.getRoleHierarchy().getRoleRelations().entrySet();

        // An entry is in the difference when its role is new, removed, or has a different include
        // set. A changed role appears twice, once from each side, so it is evaluated twice.
        final Stream<Map.Entry<String, Set<String>>> symetricDifference =
            Stream.concat(
                oldRelations.stream()
                    .filter(e -> !newRelations.contains(e)),
                newRelations.stream()
                    .filter(e -> !oldRelations.contains(e)));

        symetricDifference
            .map(Map.Entry::getKey)
            .forEach(changes::evaluateRoleInclusions);
    }

    /**
     * Maintains the set of roles and paths for roles that have their read-topic
     * permissions changed.
     */
    @NotThreadSafe
    private static final class ReadTopicChanges {
        /*
        Roles with changed read topic permissions are pushed into this set.
        Final version is what they are - the roles that changed.
         */
        private final Set<String> roles;

        /*
        Changed path permissions are merged with a path filter for each changed
        role and the result is what to notify.
         */
        private final PathFilterImpl pathsForRoles;

        /*
        Isolated paths with changed isolated state.
         */
        private final PathFilterImpl changedIsolatedPaths;

        /*
        These fields and methods are for checking changes.
         */
        private final SecurityModel oldModel;
        private final PermissionIndexes.PathPermissionIndex oldIndex;
        private final LazyPermissionsSetIndexSupplier oldIsolatedPathsIndexSupplier;

        private final SecurityModel newModel;
        private final PermissionIndexes.PathPermissionIndex newIndex;
        private final LazyPermissionsSetIndexSupplier newIsolatedPathsIndexSupplier;


        ReadTopicChanges(
            SecurityModel oldModel,
            PermissionIndexes.PathPermissionIndex oldIndex,
            SecurityModel newModel,
            PermissionIndexes.PathPermissionIndex newIndex) {

            this.roles = new HashSet<>();
            this.pathsForRoles = new PathFilterImpl();
            this.changedIsolatedPaths = new PathFilterImpl();

            this.oldModel = oldModel;
            this.oldIndex = oldIndex;

            this.newModel = newModel;
            this.newIndex = newIndex;

            this.oldIsolatedPathsIndexSupplier = new
                LazyPermissionsSetIndexSupplier(oldModel.getIsolatedPaths());

            this.newIsolatedPathsIndexSupplier = new
                LazyPermissionsSetIndexSupplier(newModel.getIsolatedPaths());
        }

        /**
         * Determine if permissions for the path and role have changed and
         * if so add to results and the role to the relevant changed roles if
         * necessary.
         */
        void evaluatePathPermissions(String role, String path) {
            evaluatePathPermissions(role, path, newIndex.get(role, path));
        }

        void evaluatePathPermissions(
            String role,
            String path,
            ImmutableEnumSet<PathPermission> newPermissions) {

            Pair<ImmutableEnumSet<PathPermission>, Set<String>>
                oldPermissionsAndDescendants =
                oldIndex.getWithExcludedPaths(role, path);

            if (readTopicPermissionChanged(
                oldPermissionsAndDescendants.getFirst(),
                newPermissions)) {

                // Roles that include this role inherit its permissions, so they are marked as
                // changed too, taking the includers from both hierarchies so includers that were
                // added or removed are covered.
                roles.add(role);
                roles.addAll(includingRoles(oldModel, role));
                roles.addAll(includingRoles(newModel, role));

                // The path goes in together with the second element of the old lookup, the set
                // returned with the old permissions.
                pathsForRoles.include(path,
                    oldPermissionsAndDescendants.getSecond());
            }
        }

        void evaluateIsolatedPath(String path) {

            final Pair<Boolean, Set<String>> oldPathIsolated =
                oldIsolatedPathsIndexSupplier.get()
                    .findWithDescendantPaths(path);
            final boolean newPathIsolated =
                newIsolatedPathsIndexSupplier.get().find(path);

            // A path is reported only when it became isolated or stopped being isolated.
            if (oldPathIsolated.getFirst() ^ newPathIsolated) {
                // isolation for the path has changed so include to result
                changedIsolatedPaths.include(
                    path,
                    oldPathIsolated.getSecond());
            }
        }

        /**
         * Only roles included in one model and not the other can change what this role inherits.
         * Each of their assigned paths is re-checked for this role, using the model where the
         * assignment exists.
         */
        void evaluateRoleInclusions(String role) {
            Set<String> allRemoved = includedRoles(oldModel, role);
            Set<String> allAdded = includedRoles(newModel, role);

            for (String removed: allRemoved) {
                if (!allAdded.contains(removed)) {
                    forRoleAssignmentPaths(
                        oldModel, removed, p -> evaluatePathPermissions(role, p));
                }
            }

            for (String added: allAdded) {
                if (!allRemoved.contains(added)) {
                    forRoleAssignmentPaths(
                        newModel, added, p -> evaluatePathPermissions(role, p));
                }
            }
        }

        void notifyListener(PermissionsListener listener) {
            // Each callback fires only when it has something to report, so an unrelated change
            // notifies nothing.
            if (!roles.isEmpty()) {
                listener.onReadTopicPermissionsChanged(roles, pathsForRoles);
            }

            if (!changedIsolatedPaths.isEmpty()) {
                listener.onIsolatedPathsChanged(changedIsolatedPaths);
            }
        }

        private static boolean readTopicPermissionChanged(
            ImmutableEnumSet<PathPermission> oldPermissions,
            ImmutableEnumSet<PathPermission> newPermissions) {

            // XOR leaves a bit set only where the old and new sets differ, and masking keeps just
            // READ_TOPIC. For example, a role going from {READ_TOPIC, MODIFY_TOPIC} to
            // {MODIFY_TOPIC} counts as changed, but one going from {READ_TOPIC} to {READ_TOPIC,
            // MODIFY_TOPIC} does not.
            final long diff = oldPermissions.asLong() ^
                newPermissions.asLong();
            return (diff & READ_TOPIC_LONG) != 0L;
        }

        private static Set<String> includingRoles(SecurityModel model,
            String role) {
            return model.getRoleHierarchy()
                .getAllIncludingRoles()
                .getOrDefault(role, ImmutableSet.empty());
        }

        private static Set<String> includedRoles(SecurityModel model,
            String role) {
            return model.getRoleHierarchy()
                .getAllIncludedRoles()
                .getOrDefault(role, ImmutableSet.empty());
        }

        private static void forRoleAssignmentPaths(SecurityModel model,
            String role, Consumer<String> consumer) {
            if(model.getDefaultPathAssignments().containsKey(role)) {
                consumer.accept("");
            }

            model.getPathAssignments()
                .getOrDefault(role, Collections.emptyMap())
                .keySet()
                .forEach(consumer);
        }
    }

    @NotThreadSafe
    private static final class LazyPermissionsSetIndexSupplier implements
        Supplier<HierarchyIndexView<Boolean>> {
        private static final HierarchyIndexBuilder<Boolean> BUILDER =
            new HierarchyIndexBuilder<Boolean>()
                .withThreadSafety(false)
                .withDefaultValue(Boolean.FALSE);

        private Supplier<HierarchyIndexView<Boolean>> supplier;

        LazyPermissionsSetIndexSupplier(Set<String> set) {
            // The first get builds the index from the set and then swaps this supplier for one
            // that returns that same index. The index is built at most once, and only if an
            // isolated path is evaluated. The swap is unsynchronised, so each instance must stay
            // on one thread.
            supplier = () -> {
                final HierarchyIndex<Boolean> index = BUILDER.build();
                set.forEach(s -> index.putIfAbsent(s, Boolean.TRUE));
                supplier = () -> index;
                return index;
            };

        }

        @Override
        public HierarchyIndexView<Boolean> get() {
            return supplier.get();
        }

    }

    /**
     * Receives security commands and evaluates the roles and paths that have
     * changes.
     */
    @NotThreadSafe
    private static final class ScriptToReadTopicChangesProcessor implements
        SecurityCommandProcessor {

        private final ReadTopicChanges changes;

        ScriptToReadTopicChangesProcessor(ReadTopicChanges changes) {
            this.changes = changes;
        }

        @Override
        public CommandProcessor.CommandResult setRolesForAnonymousSessions(
            Set<String> roles) {
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult setRolesForNamedSessions(
            Set<String> roles) {
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult setPermissions(
            String role,
            ImmutableEnumSet<GlobalPermission> permissions) {
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult setLockingPrincipalForRole(
            String role,
            String lockingPrincipal) {
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult setDefaultPathPermissions(
            String role,
            ImmutableEnumSet<PathPermission> permissions) {
            // Default permissions are keyed by the empty path, the same way the model scan and
            // forRoleAssignmentPaths treat them.
            return setPathPermissions(role, "", permissions);
        }

        @Override
        public CommandProcessor.CommandResult setPathPermissions(
            String role,
            String path,
            ImmutableEnumSet<PathPermission> permissions) {
            changes.evaluatePathPermissions(role, path);
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult removePathPermissions(
            String role,
            String path) {
            // The entry is gone, so its new permissions are read from the new index, which gives
            // what the role now inherits at the path.
            changes.evaluatePathPermissions(role, path);
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult setRoleIncludes(
            String role,
            Set<String> includedRoles) {
            changes.evaluateRoleInclusions(role);
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult isolatePath(
            String path) {
            changes.evaluateIsolatedPath(path);
            return CommandProcessor.CommandResult.success();
        }

        @Override
        public CommandProcessor.CommandResult deisolatePath(
            String path) {
            // evaluateIsolatedPath compares old and new isolation whichever way it changed, so
            // both commands share it.
            return isolatePath(path);
        }

        @Override
        public CommandProcessor.CommandResult setLanguageVersion(
            SecurityLanguageVersion version) {
            return CommandProcessor.CommandResult.success();
        }
    }

    /**
     * Batch parses the security model language using the parser instance,
     * passing the commands to the processor.
     */
    @NotThreadSafe
    private final class BatchParser implements CommandWriter {
        private static final int CHUNK_SIZE = 64 * 1024;
        private final StringBuilder buffer = new StringBuilder();
        private final BufferReader bufferReader = new BufferReader();
        private final SecurityCommandProcessor processor;

        BatchParser(SecurityCommandProcessor processor) {
            this.processor = processor;
        }

        /**
         * Store the chunk of text from the model in the character buffer for
         * later processing.
         * <p>
         * When the buffer exceeds 65536 characters, find the index of the last
         * line feed in the current buffer and parse the input from the start
         * of the buffer to this index. The remaining portion is retained for
         * processing in the next iteration.
         *
         * @param command the current text to chunk and process with the
         *                parser
         */
        @Override
        public void write(CharSequence command) {
            buffer.append(command);

            // The buffer is parsed in batches once it passes 64K characters rather than after
            // every write.
            if (buffer.length() > CHUNK_SIZE) {
                flushCompleteLines();
            }
        }

        private void flushCompleteLines() {
            for (int i = buffer.length() - 1; i >= 0; i--) {
                if (buffer.charAt(i) == '\n') {
                    // The limit is the index of the line feed, so only whole lines are parsed and
                    // the line feed itself stays to start the next batch. If the buffer holds no
                    // line feed, nothing is parsed and the buffer keeps growing until flush.
                    flushUntil(i);
                    break;
                }
            }
        }

        void flush() {
            flushUntil(buffer.length());
        }

        private void flushUntil(int limit) {
            this.bufferReader.limit = limit;

            List<ErrorReport> errors;

            try {
                errors = parser.readCommands(bufferReader, processor);
            }
            catch (IOException e) {
                // Reading comes from the in-memory buffer, and any IOException is rethrown
                // unchecked.
                throw new IllegalArgumentException(e);
            }

            // On parse errors the buffer is left as is and the exception leaves
            // onPermissionsChanged before the listener is notified, so no partial changes are
            // reported.
            if (!errors.isEmpty()) {
                // processing the commands failed, do not proceed
                throw new IllegalArgumentException(errors.toString());
            }

            // keep any text after the limit for the next batch
            buffer.delete(0, limit);
            // The kept text now starts at index zero, so reading must restart there for the next
            // batch.
            bufferReader.rewind();
        }

        /**
         * Reads straight from the enclosing buffer between position and limit, so nothing is
         * copied into a string.
         */
        private class BufferReader extends Reader {
            private int position;

            private int limit;

            void rewind() {
                this.position = 0;
            }

            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                final int start = this.position;

                if (start >= this.limit) {
                    return -1;
                }

                // Never reads past the limit. For example, with position 90, limit 100 and len
                // 8192, it copies 10 characters and the next call returns -1.
                final int n = Math.min(len, this.limit - this.position);
                final int end = start + n;

                buffer.getChars(start, end, cbuf, off);
                this.position = end;
                return n;
            }

            @Override
            public void close() {
                // nothing to close in this virtual string reader
            }
        }
    }
}
