/*
 * Persists a remote server definition field by field; the name travels in the serialised object
 * and is not written to the stream. Enum values are written as one byte holding their ordinal and
 * restored by indexing cached values() arrays, so reordering or inserting constants in these enums
 * changes what stored bytes mean. The credentials and the missing topic notification filter are
 * each preceded by a presence flag. read must consume fields in exactly the order write produces
 * them.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.servers.RemoteServerDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Persists remote server definitions.
 */
@Immutable
public final class RemoteServerPersistenceSerialiser extends AbstractPersistenceSerialiser<RemoteServerDefinition> {

    /**
     * Cached once so read can map each stored ordinal byte back to its constant without calling
     * values() for every field.
     */
    private static final RemoteServers.RemoteServer.Type[] TYPES = RemoteServers.RemoteServer.Type.values();
    private static final Credentials.Type[] CREDENTIALS_TYPES = Credentials.Type.values();
    private static final RemoteServers.RemoteServer.ConnectionOption[] OPTIONS =
        RemoteServers.RemoteServer.ConnectionOption.values();

    /**
     * Constructor.
     */
    public RemoteServerPersistenceSerialiser() {
        super(SerialisedKey.Type.REMOTE_SERVER);
    }

    @Override
    String nameOf(RemoteServerDefinition server) {
        return server.getName();
    }

    @Override
    void write(OutputStream out, RemoteServerDefinition server) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) server.getType().ordinal());
        EncodedDataCodec.writeString(out, server.getPrincipal());
        final Credentials credentials = server.getCredentials();
        // The flag tells read whether a credentials type byte and byte array follow; null
        // credentials write only false.
        EncodedDataCodec.writeBoolean(out, credentials != null);
        if (credentials != null) {
            EncodedDataCodec.writeByte(out, (byte) credentials.getType().ordinal());
            EncodedDataCodec.writeByteArray(out, credentials.toBytes());
        }
        final Map<RemoteServers.RemoteServer.ConnectionOption, String> options = server.getConnectionOptions();
        // Count of option pairs; each pair is an ordinal byte then a string value, and an empty
        // map writes 0 and no pairs.
        EncodedDataCodec.writeInt32(out, options.size());
        for (Map.Entry<RemoteServers.RemoteServer.ConnectionOption, String> option : options.entrySet()) {
            EncodedDataCodec.writeByte(out, (byte) option.getKey().ordinal());
            EncodedDataCodec.writeString(out, option.getValue());
        }
        final String filter = server.getMissingTopicNotificationFilter();
        // Same presence flag scheme as the credentials: a null filter writes only false.
        EncodedDataCodec.writeBoolean(out, filter != null);
        if (filter != null) {
            EncodedDataCodec.writeString(out, filter);
        }
        EncodedDataCodec.writeString(out, server.getUrl());
        EncodedDataCodec.writeString(out, server.getPrimaryHostName());
        EncodedDataCodec.writeStrings(out, server.getUrls());
        EncodedDataCodec.writeInt32(out, server.getRetryDelay());
        EncodedDataCodec.writeString(out, server.getConnector());
    }

    @Override
    RemoteServerDefinition read(InputStream in, SerialisedObject serialised) throws IOException {
        final RemoteServers.RemoteServer.Type type = TYPES[EncodedDataCodec.readByte(in)];
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = EncodedDataCodec.readBoolean(in) ?
            new CredentialsImpl(CREDENTIALS_TYPES[EncodedDataCodec.readByte(in)], EncodedDataCodec.readByteArray(in)) :
            null;
        final int optionCount = EncodedDataCodec.readInt32(in);
        // An EnumMap keys the restored options by enum constant and iterates them in ordinal
        // order.
        final Map<RemoteServers.RemoteServer.ConnectionOption, String> options =
            new EnumMap<>(RemoteServers.RemoteServer.ConnectionOption.class);
        for (int i = 0; i < optionCount; i++) {
            options.put(OPTIONS[EncodedDataCodec.readByte(in)], EncodedDataCodec.readString(in));
        }
        final String filter = EncodedDataCodec.readBoolean(in) ? EncodedDataCodec.readString(in) : null;
        // The last five arguments are read from the stream; Java evaluates arguments left to
        // right, so they are consumed as url, primary host name, urls, retry delay and connector,
        // the order write used.
        return new RemoteServerDefinition(
            serialised.getName(),
            type,
            principal,
            credentials,
            options,
            filter,
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readStrings(in),
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readString(in));
    }
}
