/*
 * Writes session data to a stream as three parts in a fixed order: client info, the assigned
 * server string, then the scoped topic selections. It reads them back in the same order to rebuild
 * a SessionData. Each part is handled by its own codec, two of them injected through the
 * constructor.
 */
package com.dortaria.diffusion.hazelcast.serialisers;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.info.ClientInfoSerialiser;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelectionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for session data.
 *
 */
public final class SessionDataSerialiser extends AbstractSerialiser<SessionData> {
    private final ClientInfoSerialiser clientInfoSerialiser;
    private final ScopedTopicSelectionsSerialiser topicSelectionsSnapshotSerialiser;

    /**
     * Constructor.
     *
     * @param clientInfoSerialiser Client info serialiser
     * @param topicSelectionsSnapshotSerialiser Selection state serialiser
     */
    public SessionDataSerialiser(
        final ClientInfoSerialiser clientInfoSerialiser,
        final ScopedTopicSelectionsSerialiser topicSelectionsSnapshotSerialiser) {

        this.clientInfoSerialiser = clientInfoSerialiser;
        this.topicSelectionsSnapshotSerialiser = topicSelectionsSnapshotSerialiser;
    }

    @Override
    public void write(final OutputStream stream, final SessionData value) throws IOException {
        // The order of these three writes is the wire format; readUnchecked must read in exactly
        // the same order, or each part would be decoded with the wrong codec.
        clientInfoSerialiser.write(stream, value.getClientInfo());
        EncodedDataCodec.writeString(stream, value.getAssignedServer());
        topicSelectionsSnapshotSerialiser.write(stream, value.getSelections());
    }

    @Override
    protected SessionData readUnchecked(final InputStream stream) throws IOException {
        final ClientInfo clientInfo = clientInfoSerialiser.read(stream);
        // The string written from getAssignedServer comes back here and is passed as the second
        // SessionData constructor argument.
        final String serverUuid = EncodedDataCodec.readString(stream);
        final ScopedTopicSelections selections = topicSelectionsSnapshotSerialiser.read(stream);

        return new SessionData(clientInfo, serverUuid, selections);
    }
}
