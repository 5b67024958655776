package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayResponse} from protocol 24, which added the schemas of an operation detail. A response is a kind byte (0 the
 * operations, 1 an operation detail, 2 JSON text, 3 services or shared configurations), then its content; an operation is its name and summary.
 */
@Immutable
@CommandSerialiser(spec = "gateway-response", valueType = GatewayResponse.class)
public final class Protocol24GatewayResponseSerialiser extends AbstractSerialiser<GatewayResponse> {

    private static final boolean WITH_SCHEMAS = true;

    @Override
    public void write(OutputStream out, GatewayResponse value) throws IOException {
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
            if (WITH_SCHEMAS) {
                EncodedDataCodec.writeString(out, detail.getInputSchema());
                EncodedDataCodec.writeString(out, detail.getOutputSchema());
            }
        }
        else {
            GatewayResponseSerialiser.writeContent(out, value);
        }
    }

    @Override
    protected GatewayResponse readUnchecked(InputStream in) throws IOException {
        final byte kind = EncodedDataCodec.readByte(in);
        if (kind > 1) {
            return GatewayResponseSerialiser.readContent(in, kind);
        }
        if (kind == 0) {
            final List<Gateway.Operation> operations =
                EncodedDataCodec.readList(in, i -> GetOperationsResponse.operation(
                    EncodedDataCodec.readString(i), EncodedDataCodec.readString(i)));
            return new GetOperationsResponse(operations);
        }
        final String description = EncodedDataCodec.readString(in);
        return WITH_SCHEMAS ?
            new GetOperationDetailResponse(description, EncodedDataCodec.readString(in), EncodedDataCodec.readString(in)) :
            new GetOperationDetailResponse(description, "", "");
    }
}
