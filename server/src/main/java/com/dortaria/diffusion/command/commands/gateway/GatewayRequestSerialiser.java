package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayRequest}: its kind, as a byte, then its service and
 * operation, as the kind has them.
 */
@Immutable
@CommandSerialiser(spec = "gateway-request", valueType = GatewayRequest.class)
public final class GatewayRequestSerialiser extends AbstractSerialiser<GatewayRequest> {

    private static final GatewayRequest.Kind[] KINDS = GatewayRequest.Kind.values();

    @Override
    public void write(OutputStream out, GatewayRequest value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getKind().ordinal());
        switch (value.getKind()) {
        case GET_OPERATION_DETAIL:
            EncodedDataCodec.writeString(out, ((GetOperationDetailRequest) value).getOperationName());
            break;
        case GET_SERVICE_OPERATIONS:
            EncodedDataCodec.writeString(out, ((GetServiceOperationsRequest) value).getServiceId());
            break;
        case GET_SERVICE_OPERATION_DETAIL:
            EncodedDataCodec.writeString(out, ((GetServiceOperationDetailRequest) value).getServiceId());
            EncodedDataCodec.writeString(out, ((GetServiceOperationDetailRequest) value).getOperationName());
            break;
        default:
            break;
        }
    }

    @Override
    protected GatewayRequest readUnchecked(InputStream in) throws IOException {
        switch (KINDS[EncodedDataCodec.readByte(in)]) {
        case GET_OPERATION_DETAIL:
            return new GetOperationDetailRequest(EncodedDataCodec.readString(in));
        case GET_SERVICE_OPERATIONS:
            return new GetServiceOperationsRequest(EncodedDataCodec.readString(in));
        case GET_SERVICE_OPERATION_DETAIL:
            return new GetServiceOperationDetailRequest(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
        default:
            return GetOperationsRequest.GET_OPERATIONS_REQUEST;
        }
    }
}
