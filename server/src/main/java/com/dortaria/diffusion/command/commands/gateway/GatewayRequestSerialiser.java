/*
 * Encodes any GatewayRequest as the ordinal of its type in one byte, followed by whatever fields
 * that type carries: an operation name, a service ID as type and name strings, an input string, or
 * a service detail. Reading maps the byte back to a type and builds the matching request class.
 * For the types that carry nothing else, it reuses the GetOperationsRequest constant or a
 * GatewayInfoRequest constant. GatewayResponseSerialiser also uses the static service-detail
 * helpers for its services responses.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.PutServiceDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailImpl;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceIdImpl;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayRequest}: its type, as a byte, then its service (type and
 * name), operation, input or service detail, as the type has them.
 */
@Immutable
@CommandSerialiser(spec = "gateway-request", valueType = GatewayRequest.class)
public final class GatewayRequestSerialiser extends AbstractSerialiser<GatewayRequest> {

    /**
     * This is the ordinal lookup table for readUnchecked. The byte written is the index into it,
     * so the Type declaration order is the wire order; GET_STATUS, the sixth constant, travels as
     * 5.
     */
    private static final GatewayRequest.Type[] TYPES = GatewayRequest.Type.values();

    @Override
    public void write(OutputStream out, GatewayRequest value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        // Each cast assumes the value is the request class that readUnchecked builds for that
        // type; any other class fails with ClassCastException.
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
        case INVOKE_OPERATION:
            EncodedDataCodec.writeString(out, ((InvokeOperationRequest) value).getOperationName());
            EncodedDataCodec.writeString(out, ((InvokeOperationRequest) value).getInput());
            break;
        case INVOKE_SERVICE_OPERATION:
            final InvokeServiceOperationRequest invoke = (InvokeServiceOperationRequest) value;
            writeServiceId(out, invoke.getServiceId());
            EncodedDataCodec.writeString(out, invoke.getOperationName());
            EncodedDataCodec.writeString(out, invoke.getInput());
            break;
        // Both of these types carry only a service ID, and they read back as a plain
        // ServiceRequest that keeps the type.
        case GET_SUB_CONFIGURATION:
        case GET_SERVICE_STATUS:
            writeServiceId(out, ((ServiceRequest) value).getServiceId());
            break;
        // Both put types carry a whole service detail; only the type byte already written tells a
        // reader which of the two it is.
        case PUT_SERVICE:
        case PUT_SHARED_CONFIG:
            writeServiceDetail(out, ((PutServiceDetailRequest) value).getServiceDetail());
            break;
        // GET_OPERATIONS and the six types that GatewayInfoRequest covers have no fields, so each
        // is sent as the type byte alone.
        default:
            break;
        }
    }

    @Override
    protected GatewayRequest readUnchecked(InputStream in) throws IOException {
        // The byte is the ordinal written by write. For example, byte 5 gives TYPES[5],
        // GET_STATUS, which reaches the default branch and returns the shared
        // GatewayInfoRequest.GET_STATUS constant.
        final GatewayRequest.Type type = TYPES[EncodedDataCodec.readByte(in)];
        switch (type) {
        case GET_OPERATIONS:
            return GetOperationsRequest.GET_OPERATIONS_REQUEST;
        case GET_OPERATION_DETAIL:
            return new GetOperationDetailRequest(EncodedDataCodec.readString(in));
        case GET_SERVICE_OPERATIONS:
            return new GetServiceOperationsRequest(readServiceId(in));
        case GET_SERVICE_OPERATION_DETAIL:
            return new GetServiceOperationDetailRequest(
                readServiceId(in), EncodedDataCodec.readString(in));
        case INVOKE_OPERATION:
            // Arguments are evaluated left to right, so the operation name is read before the
            // input, the order write puts them in.
            return new InvokeOperationRequest(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
        case INVOKE_SERVICE_OPERATION:
            // The service ID, operation name and input are read in that order, matching the invoke
            // case in write.
            return new InvokeServiceOperationRequest(
                readServiceId(in), EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
        case GET_SUB_CONFIGURATION:
        case GET_SERVICE_STATUS:
            return new ServiceRequest(type, readServiceId(in));
        case PUT_SERVICE:
        case PUT_SHARED_CONFIG:
            return new PutServiceDetailRequest(type, readServiceDetail(in));
        // Only the six types that GatewayInfoRequest.of accepts reach this branch, since every
        // other type has a case above.
        default:
            return GatewayInfoRequest.of(type);
        }
    }

    /**
     * A service ID is its type string then its name string, for every request and service detail
     * that carries one.
     */
    private static void writeServiceId(OutputStream out, Gateway.ServiceId serviceId) throws IOException {
        EncodedDataCodec.writeString(out, serviceId.getType());
        EncodedDataCodec.writeString(out, serviceId.getName());
    }

    private static Gateway.ServiceId readServiceId(InputStream in) throws IOException {
        return new ServiceIdImpl(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }

    /**
     * Writes a service or shared configuration: its id, description and configuration.
     *
     * @param out the stream
     * @param serviceDetail the service or shared configuration
     * @throws IOException if the stream fails
     */
    static void writeServiceDetail(OutputStream out, Gateway.ServiceDetail serviceDetail) throws IOException {
        writeServiceId(out, serviceDetail.getId());
        EncodedDataCodec.writeString(out, serviceDetail.getDescription());
        EncodedDataCodec.writeString(out, serviceDetail.getConfiguration());
    }

    /**
     * Reads what {@link #writeServiceDetail} writes.
     *
     * @param in the stream
     * @return the service or shared configuration
     * @throws IOException if the stream fails or has ended
     */
    static Gateway.ServiceDetail readServiceDetail(InputStream in) throws IOException {
        // Reads the service ID, then the description, then the configuration, in the order
        // writeServiceDetail writes them.
        return new ServiceDetailImpl(
            readServiceId(in), EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
