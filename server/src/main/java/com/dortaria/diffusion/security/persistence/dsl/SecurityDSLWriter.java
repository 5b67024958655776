package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Writes security store commands, one per line.
 */
@Immutable
public final class SecurityDSLWriter {

    private final CommandWriter writer;

    /**
     * Constructor.
     *
     * @param writer receives the command text
     */
    public SecurityDSLWriter(CommandWriter writer) {
        this.writer = writer;
    }

    /** @param version the language version */
    public void setLanguageVersion(SecurityLanguageVersion version) {
        if (version == SecurityLanguageVersion.SECURITY_LANGUAGE_V2) {
            line("version 2");
        }
    }

    /** @param roles the roles of anonymous sessions */
    public void setRolesForAnonymousSessions(Set<String> roles) {
        line("set roles for anonymous sessions " + list(roles));
    }

    /** @param roles the roles of named sessions */
    public void setRolesForNamedSessions(Set<String> roles) {
        line("set roles for named sessions " + list(roles));
    }

    /** @param role a role @param permissions its global permissions */
    public void setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
        line("set " + quote(role) + " permissions " + enums(permissions));
    }

    /** @param role a role @param permissions its default path permissions */
    public void setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
        line("set " + quote(role) + " default path permissions " + enums(permissions));
    }

    /** @param role a role @param path a path @param permissions its permissions for the path */
    public void setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions) {
        line("set " + quote(role) + " path " + quote(path) + " permissions " + enums(permissions));
    }

    /** @param role a role @param path a path whose permissions are removed */
    public void removePathPermissions(String role, String path) {
        line("remove " + quote(role) + " permissions for path " + quote(path));
    }

    /** @param role a role @param includedRoles the roles it includes */
    public void setRoleIncludes(String role, Set<String> includedRoles) {
        line("set " + quote(role) + " includes " + list(includedRoles));
    }

    /** @param role a role @param lockingPrincipal the principal that alone may change it */
    public void setRoleLockedBy(String role, String lockingPrincipal) {
        line("set " + quote(role) + " locked by " + quote(lockingPrincipal));
    }

    /** @param path a path to isolate */
    public void isolatePath(String path) {
        line("isolate path " + quote(path));
    }

    /** @param path a path to stop isolating */
    public void deisolatePath(String path) {
        line("deisolate path " + quote(path));
    }

    private void line(String command) {
        writer.write(command + "\n");
    }

    /**
     * @param value a value
     * @return the value quoted as the store languages write it
     */
    public static String quote(String value) {
        return PropertyUtils.quoteAndEscape(value);
    }

    /**
     * @param values values
     * @return the values as a quoted list of the store languages
     */
    public static String list(Collection<String> values) {
        return values.stream().map(SecurityDSLWriter::quote).collect(Collectors.joining(", ", "[", "]"));
    }

    private static String enums(Collection<? extends Enum<?>> values) {
        return values.stream().map(Enum::name).collect(Collectors.joining(", ", "[", "]"));
    }
}
