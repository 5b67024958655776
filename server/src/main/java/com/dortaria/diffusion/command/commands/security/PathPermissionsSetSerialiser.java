/*
 * Encodes a PathPermissionsSet as a collection in which each PathPermission is written as its
 * ordinal in a single byte, and rebuilds the set on read by looking each byte up in the enum's
 * constants. The constant order of PathPermission is therefore fixed by the wire format: inserting
 * or reordering constants changes what previously written bytes decode to.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link PathPermissionsSet}: the permissions, each its ordinal as a byte.
 */
@Immutable
@CommandSerialiser(spec = "path-permissions-set", valueType = PathPermissionsSet.class)
public final class PathPermissionsSetSerialiser extends AbstractSerialiser<PathPermissionsSet> {

    private static final PathPermission[] PERMISSIONS = PathPermission.values();

    @Override
    public void write(OutputStream out, PathPermissionsSet value) throws IOException {
        EncodedDataCodec.writeCollection(
            out, (o, p) -> EncodedDataCodec.writeByte(o, (byte) p.ordinal()), value.getPermissions());
    }

    @Override
    protected PathPermissionsSet readUnchecked(InputStream in) throws IOException {
        final EnumSet<PathPermission> permissions = EncodedDataCodec.readCollection(
            in, n -> EnumSet.noneOf(PathPermission.class), i -> PERMISSIONS[EncodedDataCodec.readByte(i)]);
        // The EnumSet built by readCollection is wrapped as an ImmutableEnumSet before it is
        // stored in the value.
        return new PathPermissionsSet(ImmutableEnumSet.from(permissions));
    }
}
