/*
 * Writes control registration parameters as a kind byte, the service id and the group name, then
 * the fields that only the topic or authenticator subclass holds. Read takes them back in the same
 * order and uses the kind byte to choose which subclass to build.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ControlRegistrationParameters} and its subclasses: the kind (0 for
 * plain parameters, 1 for {@link TopicControlRegistrationParameters}, 2 for
 * {@link AuthenticatorRegistrationParameters}), the service ID, the control group name, then the
 * topic path and the session properties that go with each request, or the authenticator name.
 */
@Immutable
@CommandSerialiser(spec = "control-registration-parameters", valueType = ControlRegistrationParameters.class)
public final class ControlRegistrationParametersSerialiser extends AbstractSerialiser<ControlRegistrationParameters> {

    @Override
    public void write(OutputStream out, ControlRegistrationParameters value) throws IOException {
        // Any value that is neither topic nor authenticator parameters is written as kind 0 and
        // reads back as plain ControlRegistrationParameters.
        final byte kind = (byte) (value instanceof TopicControlRegistrationParameters ? 1 :
            value instanceof AuthenticatorRegistrationParameters ? 2 : 0);
        EncodedDataCodec.writeByte(out, kind);
        EncodedDataCodec.writeInt32(out, value.getServiceId());
        // Only the group name is sent; ControlGroup equality depends on the name alone, so the
        // rebuilt group equals the original one.
        EncodedDataCodec.writeString(out, value.getControlGroup().getName());
        if (kind == 1) {
            EncodedDataCodec.writeString(out, ((TopicControlRegistrationParameters) value).getPath());
            EncodedDataCodec.writeStrings(out, ((TopicControlRegistrationParameters) value).getSessionProperties());
        }
        else if (kind == 2) {
            EncodedDataCodec.writeString(out, ((AuthenticatorRegistrationParameters) value).getName());
        }
    }

    @Override
    protected ControlRegistrationParameters readUnchecked(InputStream in) throws IOException {
        final byte kind = EncodedDataCodec.readByte(in);
        // The shared fields are read before the switch because write emits them for every kind;
        // the subclass fields follow them.
        final int serviceId = EncodedDataCodec.readInt32(in);
        final ControlGroup group = new ControlGroup(EncodedDataCodec.readString(in));
        switch (kind) {
        case 0:
            return new ControlRegistrationParameters(serviceId, group);
        case 1:
            return new TopicControlRegistrationParameters(serviceId, group, EncodedDataCodec.readString(in),
                EncodedDataCodec.readStrings(in));
        case 2:
            return new AuthenticatorRegistrationParameters(serviceId, group, EncodedDataCodec.readString(in));
        default:
            // A kind outside 0 to 2 fails the read rather than guessing a type.
            throw new IOException("Unknown control registration parameters " + kind);
        }
    }
}
