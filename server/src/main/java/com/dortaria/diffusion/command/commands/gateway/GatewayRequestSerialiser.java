package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayRequest}: its type, as a byte, then its service (type and
 * name) and operation, as the type has them.
 */
@Immutable
@CommandSerialiser(spec = "gateway-request", valueType = GatewayRequest.class)
public final class GatewayRequestSerialiser extends AbstractSerialiser<GatewayRequest> {

    private static final GatewayRequest.Type[] TYPES = GatewayRequest.Type.values();

    @Override
    public void write(OutputStream out, GatewayRequest value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        switch (value.getType()) {
        case GET_OPERATION_DETAIL:
            EncodedDataCodec.writeString(out, ((GetOperationDetailRequest) value).getOperationName());
            break;
        case GET_SERVICE_OPERATIONS:
            writeServiceId(out, ((GetServiceOperationsRequest) value).getServiceId());
            break;
        case GET_SERVICE_OPERATION_DETAIL:
            writeServiceId(out, ((GetServiceOperationDetailRequest) value).getServiceId());
            EncodedDataCodec.writeString(out, ((GetServiceOperationDetailRequest) value).getOperationName());
            break;
        default:
            break;
        }
    }

    @Override
    protected GatewayRequest readUnchecked(InputStream in) throws IOException {
        switch (TYPES[EncodedDataCodec.readByte(in)]) {
        case GET_OPERATION_DETAIL:
            return new GetOperationDetailRequest(EncodedDataCodec.readString(in));
        case GET_SERVICE_OPERATIONS:
            return new GetServiceOperationsRequest(readServiceId(in));
        case GET_SERVICE_OPERATION_DETAIL:
            return new GetServiceOperationDetailRequest(
                readServiceId(in), EncodedDataCodec.readString(in));
        default:
            return GetOperationsRequest.GET_OPERATIONS_REQUEST;
        }
    }

    private static void writeServiceId(OutputStream out, Gateway.ServiceId serviceId) throws IOException {
        EncodedDataCodec.writeString(out, serviceId.getType());
        EncodedDataCodec.writeString(out, serviceId.getName());
    }

    private static Gateway.ServiceId readServiceId(InputStream in) throws IOException {
        return new ServiceIdImpl(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }

    /**
     * A service ID read from the wire.
     */
    @Immutable
    private static final class ServiceIdImpl implements Gateway.ServiceId {
        private final String type;
        private final String name;

        ServiceIdImpl(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return type + '/' + name;
        }
    }
}
