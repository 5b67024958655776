package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailsResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayResponse} up to protocol 23: an operation detail has no schemas. A response is a kind byte (0 the
 * operations, 1 an operation detail, 2 JSON text, 3 services or shared configurations), then its content; an operation is its name and summary.
 */
@Immutable

public final class GatewayResponseSerialiser extends AbstractSerialiser<GatewayResponse> {

    @Override
    public void write(OutputStream out, GatewayResponse value) throws IOException {
        writeResponse(out, value, false);
    }

    @Override
    protected GatewayResponse readUnchecked(InputStream in) throws IOException {
        return readResponse(in, false);
    }

    /**
     * Writes a response.
     *
     * @param out the stream
     * @param value the response
     * @param withSchemas whether an operation detail has its schemas, from protocol 24
     * @throws IOException if the stream fails
     */
    static void writeResponse(OutputStream out, GatewayResponse value, boolean withSchemas) throws IOException {
        if (value instanceof GetOperationsResponse) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeCollection(out, (o, operation) -> {
                EncodedDataCodec.writeString(o, operation.getName());
                EncodedDataCodec.writeString(o, operation.getSummary());
            }, ((GetOperationsResponse) value).getOperations());
        }
        else if (value instanceof GetOperationDetailResponse) {
            final GetOperationDetailResponse detail = (GetOperationDetailResponse) value;
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, detail.getDescription());
            if (withSchemas) {
                EncodedDataCodec.writeString(out, detail.getInputSchema());
                EncodedDataCodec.writeString(out, detail.getOutputSchema());
            }
        }
        else {
            writeContent(out, value);
        }
    }

    /**
     * Reads what {@link #writeResponse} writes.
     *
     * @param in the stream
     * @param withSchemas whether an operation detail has its schemas, from protocol 24
     * @return the response
     * @throws IOException if the stream fails or has ended
     */
    static GatewayResponse readResponse(InputStream in, boolean withSchemas) throws IOException {
        final byte kind = EncodedDataCodec.readByte(in);
        if (kind > 1) {
            return readContent(in, kind);
        }
        if (kind == 0) {
            final List<Gateway.Operation> operations =
                EncodedDataCodec.readList(in, i -> GetOperationsResponse.operation(
                    EncodedDataCodec.readString(i), EncodedDataCodec.readString(i)));
            return new GetOperationsResponse(operations);
        }
        final String description = EncodedDataCodec.readString(in);
        return withSchemas ?
            new GetOperationDetailResponse(description, EncodedDataCodec.readString(in), EncodedDataCodec.readString(in)) :
            new GetOperationDetailResponse(description, "", "");
    }

    /**
     * Writes a JSON response, as kind 2 and its text, or a services response, as kind 3 and its
     * services.
     *
     * @param out the stream
     * @param value a {@link GatewayJsonResponse} or a {@link ServiceDetailsResponse}
     * @throws IOException if the stream fails
     */
    private static void writeContent(OutputStream out, GatewayResponse value) throws IOException {
        if (value instanceof GatewayJsonResponse) {
            EncodedDataCodec.writeByte(out, (byte) 2);
            EncodedDataCodec.writeString(out, ((GatewayJsonResponse) value).getJson());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 3);
            EncodedDataCodec.writeCollection(
                out, GatewayRequestSerialiser::writeServiceDetail, ((ServiceDetailsResponse) value).getServiceDetails());
        }
    }

    /**
     * Reads what {@link #writeContent} writes after the kind.
     *
     * @param in the stream
     * @param kind the kind, 2 or 3
     * @return the response
     * @throws IOException if the stream fails or has ended
     */
    private static GatewayResponse readContent(InputStream in, byte kind) throws IOException {
        if (kind == 2) {
            return new GatewayJsonResponse(EncodedDataCodec.readString(in));
        }
        return new ServiceDetailsResponse(EncodedDataCodec.readList(in, GatewayRequestSerialiser::readServiceDetail));
    }
}
