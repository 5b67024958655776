/*
 * Encodes a gateway client detail request as two string collections, the types and then the IDs,
 * and reads them back in that order.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayClientDetailListRequest}.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-detail-list-request", valueType = GatewayClientDetailListRequest.class)
public final class GatewayClientDetailListRequestSerialiser extends AbstractSerialiser<GatewayClientDetailListRequest> {

    @Override
    public void write(OutputStream out, GatewayClientDetailListRequest value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getTypes());
        EncodedDataCodec.writeStrings(out, value.getIds());
    }

    @Override
    protected GatewayClientDetailListRequest readUnchecked(InputStream in) throws IOException {
        // Each list that is read is copied into a HashSet, so repeated strings collapse to one and
        // arrival order is lost. An empty collection on the wire gives an empty set.
        final Set<String> types = new HashSet<>(EncodedDataCodec.readStrings(in));
        final Set<String> ids = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new GatewayClientDetailListRequest(types, ids);
    }
}
