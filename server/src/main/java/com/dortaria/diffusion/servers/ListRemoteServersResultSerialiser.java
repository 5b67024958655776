/*
 * Encodes the list of remote servers as a collection, each element written and read by the
 * injected RemoteServerDefinitionSerialiser.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ListRemoteServersResult}: the remote servers, each a
 * {@link RemoteServerDefinition}.
 */
@Immutable
@CommandSerialiser(spec = "list-remote-servers-result", valueType = ListRemoteServersResult.class)
public final class ListRemoteServersResultSerialiser extends AbstractSerialiser<ListRemoteServersResult> {

    private final RemoteServerDefinitionSerialiser remoteServerSerialiser;

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser the serialiser it delegates to
     */
    public ListRemoteServersResultSerialiser(RemoteServerDefinitionSerialiser remoteServerSerialiser) {
        this.remoteServerSerialiser = remoteServerSerialiser;
    }

    @Override
    public void write(OutputStream out, ListRemoteServersResult value) throws IOException {
        // Each element is cast to RemoteServerDefinition, so every server in the result must be
        // that class, as the definitions returned by withoutCredentials are. Any other
        // implementation of RemoteServer fails here with a ClassCastException.
        EncodedDataCodec.writeCollection(
            out, (o, server) -> remoteServerSerialiser.write(o, (RemoteServerDefinition) server), value.getRemoteServers());
    }

    @Override
    protected ListRemoteServersResult readUnchecked(InputStream in) throws IOException {
        // Each element is decoded by the same definition serialiser used for writing, and the
        // constructor copies the decoded list into an unmodifiable one.
        return new ListRemoteServersResult(EncodedDataCodec.readList(in, remoteServerSerialiser::read));
    }
}
