/*
 * Keeps the security model in the Security.store file by handing AbstractStoreImpl the file, a
 * SecurityDSLParser, model factories and two ways to build a command processor. The processor is
 * CommandsToModel: the parser's commands are fed to it, it changes a mutable security model, and,
 * when it has a SecurityDSLWriter, it writes each command that took effect. A command the model
 * rejects with an exception becomes a failed CommandResult and writes nothing, so the written text
 * holds only the commands that changed the model. CommandsToModel keeps per-run state and is not
 * thread-safe, so each run needs its own instance.
 */
package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityCommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLParser;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.security.CycleException;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModel;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.AbstractStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.StoreFile;
import com.dortaria.diffusion.server.security.persistence.store.StoreFileImpl;
import com.dortaria.diffusion.server.start.Directories;

import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * {@link UpdatableSecurityStore} implementation that keeps the security model
 * in a store file.
 */
@Immutable
public final class SecurityStoreImpl
    extends AbstractStoreImpl<SecurityModel, MutableSecurityModel, SecurityCommandProcessor>
    implements UpdatableSecurityStore {

    /**
     * Name of the file that holds the security model.
     */
    public static final String SECURITY_FILE = "Security.store";

    /**
     * Constructor.
     *
     * @param bootstrapConfig the bootstrap configuration of the server
     * @param directories the directories holding server data
     */
    public SecurityStoreImpl(BootstrapConfig bootstrapConfig, Directories directories) {
        // Locates the file in the server's data directories through StoreFileImpl. The
        // package-private constructor accepts any StoreFile instead.
        this(new StoreFileImpl(bootstrapConfig, directories, SECURITY_FILE));
    }

    /**
     * Constructor.
     *
     * @param file the file holding the model
     */
    SecurityStoreImpl(StoreFile file) {
        // The first factory builds a processor that only changes the model. The second also writes
        // each applied command, through a SecurityDSLWriter wrapped around the given writer. The
        // two MutableSecurityModelImpl::new references are resolved against the functional types
        // AbstractStoreImpl declares, so they may select different constructors.
        super("Security",
            Model.ModelType.SECURITY,
            file,
            model -> new CommandsToModel(model, null),
            (model, writer) -> new CommandsToModel(model, new SecurityDSLWriter(writer)),
            MutableSecurityModelImpl::new,
            MutableSecurityModelImpl::new,
            new SecurityDSLParser());
    }

    /**
     * Applies security commands to a model and, if it has a writer, writes
     * each command that was applied.
     */
    @NotThreadSafe
    private static final class CommandsToModel implements SecurityCommandProcessor {
        /**
         * The model is changed in place, one command at a time.
         */
        private final MutableSecurityModel model;
        /**
         * Null when commands are only applied. Every write is guarded by a null check.
         */
        private final SecurityDSLWriter writer;

        CommandsToModel(MutableSecurityModel model, SecurityDSLWriter writer) {
            this.model = model;
            this.writer = writer;
        }

        /**
         * Runs the model change first and writes only if it returns normally. A RuntimeException
         * becomes a failure carrying its message, and nothing is written for it. For example, a
         * setPathPermissions that the model rejects with an exception leaves no setPathPermissions
         * text in the output.
         */
        private CommandResult apply(Runnable change, Consumer<SecurityDSLWriter> write) {
            try {
                change.run();
            }
            catch (RuntimeException ex) {
                return CommandResult.failure(ex.getMessage());
            }
            // Skipped for the processor built without a writer.
            if (writer != null) {
                write.accept(writer);
            }
            return CommandResult.success();
        }

        @Override
        public CommandResult setRolesForAnonymousSessions(Set<String> roles) {
            return apply(() -> model.setRolesForAnonymousSessions(roles), w -> w.setRolesForAnonymousSessions(roles));
        }

        @Override
        public CommandResult setRolesForNamedSessions(Set<String> roles) {
            return apply(() -> model.setRolesForNamedSessions(roles), w -> w.setRolesForNamedSessions(roles));
        }

        @Override
        public CommandResult setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
            return apply(() -> model.setPermissions(role, permissions), w -> w.setPermissions(role, permissions));
        }

        @Override
        public CommandResult setLockingPrincipalForRole(String role, String lockingPrincipal) {
            // The writer's method for this command is named setRoleLockedBy, not after the model
            // method.
            return apply(
                () -> model.setLockingPrincipalForRole(role, lockingPrincipal),
                w -> w.setRoleLockedBy(role, lockingPrincipal));
        }

        @Override
        public CommandResult setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
            return apply(
                () -> model.setDefaultPathPermissions(role, permissions),
                w -> w.setDefaultPathPermissions(role, permissions));
        }

        @Override
        public CommandResult setPathPermissions(
            String role, String path, ImmutableEnumSet<PathPermission> permissions) {
            return apply(
                () -> model.setPathPermissions(role, path, permissions),
                w -> w.setPathPermissions(role, path, permissions));
        }

        @Override
        public CommandResult removePathPermissions(String role, String path) {
            return apply(() -> model.removePathPermissions(role, path), w -> w.removePathPermissions(role, path));
        }

        /**
         * Not routed through apply, which catches only RuntimeException. CycleException, which the
         * model can throw here, is caught alongside it. A rejected include is reported as a
         * failure and is not written.
         */
        @Override
        public CommandResult setRoleIncludes(String role, Set<String> includedRoles) {
            try {
                model.setRoleIncludes(role, includedRoles);
            }
            catch (CycleException | RuntimeException ex) {
                return CommandResult.failure(ex.getMessage());
            }
            if (writer != null) {
                writer.setRoleIncludes(role, includedRoles);
            }
            return CommandResult.success();
        }

        @Override
        public CommandResult isolatePath(String path) {
            // Isolating and deisolating a path are separate commands, each applied and written on
            // its own.
            return apply(() -> model.isolatePath(path), w -> w.isolatePath(path));
        }

        @Override
        public CommandResult deisolatePath(String path) {
            return apply(() -> model.deisolatePath(path), w -> w.deisolatePath(path));
        }

        @Override
        public CommandResult setLanguageVersion(SecurityLanguageVersion version) {
            // The version is stored on the model as its source language version, and the same
            // version is written back out.
            return apply(() -> model.setSourceLanguageVersion(version), w -> w.setLanguageVersion(version));
        }
    }
}
