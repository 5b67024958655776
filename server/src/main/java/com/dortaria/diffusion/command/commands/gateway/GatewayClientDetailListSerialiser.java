/*
 * Writes each client detail in turn through writeDetail and reads it back with readDetail. Keys go
 * through the injected key serialiser. A client without sessions costs only its key plus one false
 * flag. The configuration mode travels as its ordinal byte and is mapped back through a cached
 * array of the enum's constants.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayClientDetailList}: the details, each the client's key,
 * then whether it has sessions and, if it has, the active session (or none), the passive
 * sessions and the configuration mode.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-detail-list", valueType = GatewayClientDetailList.class)
public final class GatewayClientDetailListSerialiser extends AbstractSerialiser<GatewayClientDetailList> {

    /**
     * Indexed by the byte that is read, so the order of the enum's constants must match between
     * writer and reader.
     */
    private static final Gateway.ConfigurationMode[] MODES = Gateway.ConfigurationMode.values();

    private final GatewayClientKeySerialiser keySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser the serialiser of the keys
     */
    public GatewayClientDetailListSerialiser(GatewayClientKeySerialiser keySerialiser) {
        this.keySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientDetailList value) throws IOException {
        EncodedDataCodec.writeCollection(out, this::writeDetail, value.getDetails());
    }

    @Override
    protected GatewayClientDetailList readUnchecked(InputStream in) throws IOException {
        return new GatewayClientDetailList(EncodedDataCodec.readList(in, this::readDetail));
    }

    private void writeDetail(OutputStream out, GatewayClientDetail detail) throws IOException {
        keySerialiser.write(out, detail.getKey());
        final GatewayConnectedClientDetails connected = detail.getConnectedDetails();
        EncodedDataCodec.writeBoolean(out, connected != null);
        if (connected != null) {
            // The active session may be null while passive ones exist, so it has its own presence
            // flag.
            EncodedDataCodec.writeBoolean(out, connected.getActiveSessionId() != null);
            if (connected.getActiveSessionId() != null) {
                EncodedDataCodec.writeString(out, connected.getActiveSessionId());
            }
            EncodedDataCodec.writeStrings(out, connected.getPassiveSessionIds());
            EncodedDataCodec.writeByte(out, (byte) connected.getConfigurationMode().ordinal());
        }
    }

    private GatewayClientDetail readDetail(InputStream in) throws IOException {
        final GatewayClientKey key = keySerialiser.read(in);
        // Returning early skips the session fields, which were never written for this detail.
        // Reading them anyway would consume the next detail's key.
        if (!EncodedDataCodec.readBoolean(in)) {
            return new GatewayClientDetail(key, null);
        }
        final String active = EncodedDataCodec.readBoolean(in) ? EncodedDataCodec.readString(in) : null;
        // Passive session IDs are gathered into a HashSet, so duplicates collapse and their order
        // is lost.
        final HashSet<String> passive = new HashSet<>(EncodedDataCodec.readStrings(in));
        final Gateway.ConfigurationMode mode = MODES[EncodedDataCodec.readByte(in)];
        return new GatewayClientDetail(key, new GatewayConnectedClientDetails(active, passive, mode));
    }
}
