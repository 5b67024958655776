/*
 * Encodes a request to check a remote server as its name followed by the retry flag, and decodes
 * it in the same order. The command serialiser annotation ties the class to its spec name and
 * value type.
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
 * The wire encoding of {@link CheckRemoteServerRequest}: the remote server name and whether to
 * retry.
 */
@Immutable
@CommandSerialiser(spec = "check-remote-server-request", valueType = CheckRemoteServerRequest.class)
public final class CheckRemoteServerRequestSerialiser extends AbstractSerialiser<CheckRemoteServerRequest> {

    @Override
    public void write(OutputStream out, CheckRemoteServerRequest value) throws IOException {
        // The field order here is the wire format: readUnchecked reads the name first and then the
        // flag, so both methods must change together.
        EncodedDataCodec.writeString(out, value.remoteServerName());
        EncodedDataCodec.writeBoolean(out, value.retry());
    }

    @Override
    protected CheckRemoteServerRequest readUnchecked(InputStream in) throws IOException {
        // The name is read into a local so the string is taken from the stream before the boolean.
        // The constructor rejects a null name.
        final String name = EncodedDataCodec.readString(in);
        return new CheckRemoteServerRequest(name, EncodedDataCodec.readBoolean(in));
    }
}
