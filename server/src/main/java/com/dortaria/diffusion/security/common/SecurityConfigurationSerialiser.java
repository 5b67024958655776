/*
 * Encodes and decodes the security store's content as one sequence: anonymous and named session
 * roles, a list of roles, then isolated paths. The stream carries no field tags, so write and
 * readUnchecked must visit fields in the same order. A role's permissions go out as enum ordinals,
 * one byte each, and its optional locking principal as a flag plus a string. The system
 * authentication serialiser also uses the optional-string helpers.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl.SecurityConfiguration;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link SecurityConfiguration}: the roles of anonymous and of named
 * sessions, the roles, then the isolated paths. A role is its name, global permissions, default
 * path permissions, permissions by path, included roles and locking principal, if any.
 */
@Immutable
@CommandSerialiser(spec = "security-configuration", valueType = SecurityConfiguration.class)
public final class SecurityConfigurationSerialiser extends AbstractSerialiser<SecurityConfiguration> {

    /**
     * values() returns a fresh array on each call, so these arrays are cached once for mapping
     * ordinals back to constants during reads.
     */
    private static final GlobalPermission[] GLOBAL_PERMISSIONS = GlobalPermission.values();
    private static final PathPermission[] PATH_PERMISSIONS = PathPermission.values();

    @Override
    public void write(OutputStream out, SecurityConfiguration value) throws IOException {
        // Only accepts a SecurityConfigurationImpl whose roles are RoleImpl instances; any other
        // implementation fails with a ClassCastException at these casts.
        final SecurityConfigurationImpl configuration = (SecurityConfigurationImpl) value;
        EncodedDataCodec.writeStrings(out, configuration.getRolesForAnonymousSessions());
        EncodedDataCodec.writeStrings(out, configuration.getRolesForNamedSessions());
        EncodedDataCodec.writeCollection(out, (o, r) -> {
            final RoleImpl role = (RoleImpl) r;
            EncodedDataCodec.writeString(o, role.getName());
            writePermissions(o, role.getGlobalPermissions());
            writePermissions(o, role.getDefaultPathPermissions());
            EncodedDataCodec.writeMap(o, EncodedDataCodec::writeString,
                SecurityConfigurationSerialiser::writePermissions, role.getPathPermissions());
            EncodedDataCodec.writeStrings(o, role.getIncludedRoles());
            // The locking principal comes last in each role and may be null, so it is written
            // behind the presence flag of writeOptional.
            writeOptional(o, role.getLockingPrincipal());
        }, configuration.getRoles());
        EncodedDataCodec.writeStrings(out, configuration.getIsolatedPaths());
    }

    @Override
    protected SecurityConfiguration readUnchecked(InputStream in) throws IOException {
        // Reads follow exactly the order of write; the HashSet copies collapse any repeated role
        // names.
        final HashSet<String> anonymous = new HashSet<>(EncodedDataCodec.readStrings(in));
        final HashSet<String> named = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new SecurityConfigurationImpl(anonymous, named, EncodedDataCodec.<SecurityControl.Role>readList(in, i -> {
            final String name = EncodedDataCodec.readString(i);
            final ImmutableEnumSet<GlobalPermission> global = readPermissions(i, GlobalPermission.class, GLOBAL_PERMISSIONS);
            final ImmutableEnumSet<PathPermission> defaultPath = readPermissions(i, PathPermission.class, PATH_PERMISSIONS);
            final Map<String, ImmutableEnumSet<PathPermission>> byPath = new HashMap<>();
            // Reads a 32-bit count, then that many path and permission pairs; a count of zero or
            // less leaves the map empty, and a path repeated later keeps the last permissions
            // read.
            for (int n = EncodedDataCodec.readInt32(i); n > 0; n--) {
                byPath.put(EncodedDataCodec.readString(i), readPermissions(i, PathPermission.class, PATH_PERMISSIONS));
            }
            final HashSet<String> included = new HashSet<>(EncodedDataCodec.readStrings(i));
            return new RoleImpl(name, global, defaultPath, byPath, included, readOptional(i));
        }), new HashSet<>(EncodedDataCodec.readStrings(in)));
    }

    private static void writePermissions(OutputStream out, ImmutableEnumSet<?> permissions) throws IOException {
        // Each permission becomes one byte holding its ordinal, so a set holding the constants
        // with ordinals 0 and 3 is written as bytes 0 and 3. Reordering the enum constants would
        // change what stored bytes mean on read.
        EncodedDataCodec.writeCollection(out, (o, p) -> EncodedDataCodec.writeByte(o, (byte) p.ordinal()), permissions);
    }

    private static <E extends Enum<E>> ImmutableEnumSet<E> readPermissions(
        InputStream in, Class<E> type, E[] values) throws IOException {
        // Each byte read indexes the cached constants, so byte 3 maps back to the fourth constant;
        // the EnumSet drops duplicates before the immutable copy is made.
        final EnumSet<E> permissions =
            EncodedDataCodec.readCollection(in, n -> EnumSet.noneOf(type), i -> values[EncodedDataCodec.readByte(i)]);
        return ImmutableEnumSet.from(permissions);
    }

    /**
     * Writes a string that may be null: whether there is one, then the string.
     *
     * @param out the stream
     * @param value the string, or null
     * @throws IOException if the stream fails
     */
    static void writeOptional(OutputStream out, String value) throws IOException {
        // A null value writes only the false flag, so readOptional returns null without reading a
        // string.
        EncodedDataCodec.writeBoolean(out, value != null);
        if (value != null) {
            EncodedDataCodec.writeString(out, value);
        }
    }

    /**
     * Reads a string written by {@link #writeOptional}.
     *
     * @param in the stream
     * @return the string, or null
     * @throws IOException if the stream fails
     */
    static String readOptional(InputStream in) throws IOException {
        return EncodedDataCodec.readBoolean(in) ? EncodedDataCodec.readString(in) : null;
    }
}
