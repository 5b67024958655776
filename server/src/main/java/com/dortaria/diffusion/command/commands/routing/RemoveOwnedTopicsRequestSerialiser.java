/*
 * Converts a remove owned topics request to bytes and back. The principal is sent as its name and
 * its assigned roles. On read, it is rebuilt as an AuthenticatedPrincipalImpl from those two
 * parts, then the selector expression follows. Only the name and roles cross the wire, so nothing
 * else held by the principal reaches the other member.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link RemoveOwnedTopicsRequest}: the principal's name and roles, then
 * the selector's expression.
 */
@Immutable
@CommandSerialiser(spec = "remove-owned-topics-request", valueType = RemoveOwnedTopicsRequest.class)
public final class RemoveOwnedTopicsRequestSerialiser extends AbstractSerialiser<RemoveOwnedTopicsRequest> {

    @Override
    public void write(OutputStream out, RemoveOwnedTopicsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getAuthenticatedPrincipal().getPrincipal());
        // Roles go out as a string list.
        EncodedDataCodec.writeStrings(out, value.getAuthenticatedPrincipal().getAssignedRoles());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected RemoveOwnedTopicsRequest readUnchecked(InputStream in) throws IOException {
        final String principal = EncodedDataCodec.readString(in);
        final AuthenticatedPrincipal authenticatedPrincipal =
            new AuthenticatedPrincipalImpl(principal, new HashSet<>(EncodedDataCodec.readStrings(in)));
        // The selector is read last, after the name and roles, as write placed it.
        return new RemoveOwnedTopicsRequest(authenticatedPrincipal, EncodedDataCodec.readString(in));
    }
}
