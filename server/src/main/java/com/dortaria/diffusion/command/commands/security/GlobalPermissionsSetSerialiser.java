/*
 * Encodes a GlobalPermissionsSet as a collection of one-byte values, each one a permission's
 * ordinal, and decodes it by mapping each byte back through the enum's constants into an EnumSet.
 * Because ordinals are the wire form, the declaration order of the GlobalPermission constants is
 * part of the format.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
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
 * The wire encoding of {@link GlobalPermissionsSet}: the permissions, each its ordinal as a byte.
 */
@Immutable
@CommandSerialiser(spec = "global-permissions-set", valueType = GlobalPermissionsSet.class)
public final class GlobalPermissionsSetSerialiser extends AbstractSerialiser<GlobalPermissionsSet> {

    /**
     * Cached once so that decoding indexes an array instead of calling values(), which returns a
     * new array on each call; a byte that is not an ordinal of this enum makes the array index
     * throw.
     */
    private static final GlobalPermission[] PERMISSIONS = GlobalPermission.values();

    @Override
    public void write(OutputStream out, GlobalPermissionsSet value) throws IOException {
        EncodedDataCodec.writeCollection(
            out, (o, p) -> EncodedDataCodec.writeByte(o, (byte) p.ordinal()), value.getPermissions());
    }

    @Override
    protected GlobalPermissionsSet readUnchecked(InputStream in) throws IOException {
        final EnumSet<GlobalPermission> permissions = EncodedDataCodec.readCollection(
            in, n -> EnumSet.noneOf(GlobalPermission.class), i -> PERMISSIONS[EncodedDataCodec.readByte(i)]);
        return new GlobalPermissionsSet(ImmutableEnumSet.from(permissions));
    }
}
