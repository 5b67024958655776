/*
 * Encodes and decodes a request that changes the roles of the sessions a filter selects. It writes
 * three fields in a fixed order: the filter string, the roles to remove, then the roles to add.
 * write and readUnchecked must keep that order in step, because both role sets use the same
 * string-list encoding and nothing on the wire tells them apart.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ChangeAuthorisationRolesFilterRequest}.
 */
@Immutable
@CommandSerialiser(spec = "change-authorisation-roles-filter-request", valueType = ChangeAuthorisationRolesFilterRequest.class)
public final class ChangeAuthorisationRolesFilterRequestSerialiser extends AbstractSerialiser<ChangeAuthorisationRolesFilterRequest> {

    @Override
    public void write(OutputStream out, ChangeAuthorisationRolesFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeStrings(out, value.getRolesToRemove());
        EncodedDataCodec.writeStrings(out, value.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // Copying into a HashSet collapses any duplicate role names the peer sent and drops their
        // order.
        final Set<String> rolesToRemove = new HashSet<>(EncodedDataCodec.readStrings(in));
        final Set<String> rolesToAdd = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new ChangeAuthorisationRolesFilterRequest(filter, rolesToRemove, rolesToAdd);
    }
}
