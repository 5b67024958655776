/*
 * Encodes and decodes the set of held session locks as a list of lock details, each in the format
 * of GetSessionLockResultSerialiser. The map's keys are not written; on reading, each entry is
 * keyed again by its details' lock name.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSessionLocksResult}: the details of each lock. A lock's details are its name, the session that holds
 * it and its sequence.
 */
@Immutable
@CommandSerialiser(spec = "get-session-locks-result", valueType = GetSessionLocksResult.class)
public final class GetSessionLocksResultSerialiser extends AbstractSerialiser<GetSessionLocksResult> {

    /**
     * Used only for its per-lock details methods, never for its presence flag.
     */
    private final GetSessionLockResultSerialiser lockSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser of the sessions
     */
    public GetSessionLocksResultSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        lockSerialiser = new GetSessionLockResultSerialiser(sessionIdSerialiser);
    }

    @Override
    public void write(OutputStream out, GetSessionLocksResult value) throws IOException {
        // Only the map's values are written, so the wire form relies on each key being equal to
        // its details' lock name.
        EncodedDataCodec.writeCollection(out, lockSerialiser::writeDetails, value.getLocks().values());
    }

    @Override
    protected GetSessionLocksResult readUnchecked(InputStream in) throws IOException {
        final Map<String, ClientControl.SessionLockDetails> locks = new HashMap<>();
        for (ClientControl.SessionLockDetails details : EncodedDataCodec.readList(in, lockSerialiser::readDetails)) {
            // If two entries carry the same lock name, the later one in the list replaces the
            // earlier one; an empty list gives an empty map.
            locks.put(details.getLockName(), details);
        }
        return new GetSessionLocksResult(locks);
    }
}
