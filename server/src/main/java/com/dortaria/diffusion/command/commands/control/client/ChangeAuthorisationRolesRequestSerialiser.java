/*
 * Encodes and decodes a request that changes the roles of one session. It writes the session id
 * through the injected SessionIdSerialiser, then the roles to remove, then the roles to add. Both
 * role sets share one string-list encoding, so swapping the two writeStrings calls on only one
 * side would silently exchange removals and additions.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ChangeAuthorisationRolesRequest}.
 */
@Immutable
@CommandSerialiser(spec = "change-authorisation-roles-request", valueType = ChangeAuthorisationRolesRequest.class)
public final class ChangeAuthorisationRolesRequestSerialiser extends AbstractSerialiser<ChangeAuthorisationRolesRequest> {

    /**
     * Writes and reads the leading session id; it is final and set once in the constructor, so the
     * serialiser holds no other state.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public ChangeAuthorisationRolesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, ChangeAuthorisationRolesRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeStrings(out, value.getRolesToRemove());
        EncodedDataCodec.writeStrings(out, value.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // As in the filter form, each list is copied into a HashSet, so duplicates collapse and
        // the order is lost.
        final Set<String> rolesToRemove = new HashSet<>(EncodedDataCodec.readStrings(in));
        final Set<String> rolesToAdd = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new ChangeAuthorisationRolesRequest(sessionId, rolesToRemove, rolesToAdd);
    }
}
