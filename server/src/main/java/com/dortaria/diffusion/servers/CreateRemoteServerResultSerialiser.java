/*
 * Encodes the outcome of creating a remote server as a boolean flag followed by either the server
 * definition or the error list, each written by an injected serialiser. Reading inspects the flag
 * to choose which serialiser parses the rest and which factory method builds the result.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CreateRemoteServerResult}: whether it holds the server created,
 * then the server or the errors.
 */
@Immutable
@CommandSerialiser(spec = "create-remote-server-result", valueType = CreateRemoteServerResult.class)
public final class CreateRemoteServerResultSerialiser extends AbstractSerialiser<CreateRemoteServerResult> {

    private final RemoteServerDefinitionSerialiser remoteServerSerialiser;
    private final ErrorReportListSerialiser errorsSerialiser;

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser a serialiser it delegates to
     * @param errorsSerialiser a serialiser it delegates to
     */
    public CreateRemoteServerResultSerialiser(
        RemoteServerDefinitionSerialiser remoteServerSerialiser,
        ErrorReportListSerialiser errorsSerialiser) {
        this.remoteServerSerialiser = remoteServerSerialiser;
        this.errorsSerialiser = errorsSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateRemoteServerResult value) throws IOException {
        final RemoteServerDefinition remoteServer = value.getRemoteServer();
        // The flag records whether a server is present, and the reader uses it to pick the
        // delegate, so flag and payload must stay in this order. A result whose server is null is
        // written as errors.
        EncodedDataCodec.writeBoolean(out, remoteServer != null);
        if (remoteServer != null) {
            remoteServerSerialiser.write(out, remoteServer);
        }
        else {
            // The errors serialiser works on an ErrorReportList, so the list is wrapped here and
            // unwrapped again with getErrors when read.
            errorsSerialiser.write(out, new ErrorReportList(value.getErrors()));
        }
    }

    @Override
    protected CreateRemoteServerResult readUnchecked(InputStream in) throws IOException {
        // True rebuilds a success with an empty error list. False rebuilds a failure with a null
        // server, whose errors are copied by errors() into an unmodifiable list.
        return EncodedDataCodec.readBoolean(in) ?
            CreateRemoteServerResult.success(remoteServerSerialiser.read(in)) :
            CreateRemoteServerResult.errors(errorsSerialiser.read(in).getErrors());
    }
}
