/*
 * Holds the values taken from a proxy protocol header: version, command, address family,
 * transport, source and destination socket addresses, and a list of typed extra fields. Every
 * field is set once in the constructor and only read afterwards through getters. Equality and
 * hashing cover all seven fields, with enum fields compared by identity. The Command,
 * AddressFamily and Transport enums each carry a package-private converter between byte codes and
 * constants; Version has none.
 */
package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Immutable object that represents the source and destination details
 * for the connection carried by the proxy protocol header
 */
@Immutable
public final class ProxyProtocolHeader {
    private final Version version;
    private final Command command;
    private final AddressFamily addressFamily;
    private final Transport transport;
    private final InetSocketAddress sourceAddress;
    private final InetSocketAddress destinationAddress;
    private final List<AdditionalInformation> additionalInformation;

    /**
     * Stores each argument as passed, including the list reference. hashCode calls a method on
     * every field, so all seven must be non-null for instances to be hashed.
     */
    public ProxyProtocolHeader(
        Version version,
        Command command,
        AddressFamily addressFamily,
        Transport transport,
        InetSocketAddress sourceAddress,
        InetSocketAddress destinationAddress,
        List<AdditionalInformation> additionalInformation) {
        this.version = version;
        this.command = command;
        this.addressFamily = addressFamily;
        this.transport = transport;
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.additionalInformation = additionalInformation;
    }

    public Version getVersion() {
        return version;
    }

    public Command getCommand() {
        return command;
    }

    public AddressFamily getAddressFamily() {
        return addressFamily;
    }

    public Transport getTransport() {
        return transport;
    }

    public InetSocketAddress getSourceAddress() {
        return sourceAddress;
    }

    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    public List<AdditionalInformation> getAdditionalInformation() {
        return additionalInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProxyProtocolHeader header = (ProxyProtocolHeader) o;
        // The list is compared with List.equals, so extra fields must match in order as well as
        // content. Enum fields use == because each constant is a single instance.
        return additionalInformation.equals(header.additionalInformation)
            && command == header.command
            && sourceAddress.equals(header.sourceAddress)
            && destinationAddress.equals(header.destinationAddress)
            && addressFamily == header.addressFamily
            && transport == header.transport
            && version == header.version;
    }

    @Override
    public int hashCode() {
        // Folds the fields in with multiplier 31, covering the same fields equals compares, so
        // equal headers give equal hashes.
        int result = version.hashCode();
        result = 31 * result + command.hashCode();
        result = 31 * result + addressFamily.hashCode();
        result = 31 * result + transport.hashCode();
        result = 31 * result + sourceAddress.hashCode();
        result = 31 * result + destinationAddress.hashCode();
        result = 31 * result + additionalInformation.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ProxyProtocolHeader["
            + "version=" + version
            + ", command=" + command
            + ", addressFamily=" + addressFamily
            + ", transport=" + transport
            + ", sourceAddress=" + sourceAddress
            + ", destinationAddress=" + destinationAddress
            + ", additionalInformation=" + additionalInformation
            + ']';
    }

    public enum Version {
        VERSION_1, VERSION_2
    }

    @SuppressWarnings("Immutable")
    public enum Command {
        LOCAL,
        PROXY;

        /**
         * Maps byte code 0x0 to LOCAL and 0x1 to PROXY. Being package-private, it is reachable
         * only from this package.
         */
        static final EnumConverter<Command> BYTE_CONVERTER =
            new EnumConverter.Builder<>(Command.class)
                .bimap(0x0, LOCAL)
                .bimap(0x1, PROXY)
                .build();
    }

    @SuppressWarnings("Immutable")
    public enum AddressFamily {
        AF_UNSPEC,
        AF_INET,
        AF_INET6,
        AF_UNIX;

        /**
         * Codes 0x0 to 0x3 follow declaration order, so code n maps to the constant with ordinal
         * n.
         */
        static final EnumConverter<AddressFamily> BYTE_CONVERTER =
            new EnumConverter.Builder<>(AddressFamily.class)
                .bimap(0x0, AF_UNSPEC)
                .bimap(0x1, AF_INET)
                .bimap(0x2, AF_INET6)
                .bimap(0x3, AF_UNIX)
                .build();
    }

    @Immutable
    public enum Transport {
        UNSPECIFIED,
        STREAM,
        DATAGRAM;

        /**
         * Same pattern as the other converters: code 0x1 maps to STREAM and 0x2 to DATAGRAM.
         */
        static final EnumConverter<Transport> BYTE_CONVERTER =
            new EnumConverter.Builder<>(Transport.class)
                .bimap(0x0, UNSPECIFIED)
                .bimap(0x1, STREAM)
                .bimap(0x2, DATAGRAM)
                .build();
    }

    @Immutable
    public static final class AdditionalInformation {
        private final byte type;

        /**
         * Held as a raw array, so equals, hashCode and toString go through the Arrays helpers
         * rather than array identity.
         */
        private final byte[] value;

        AdditionalInformation(byte type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        public byte getType() {
            return type;
        }

        /**
         * Each call wraps the array in a new read-only buffer starting at position 0, so callers
         * can read the bytes but cannot write to them through the buffer.
         */
        public ByteBuffer getValue() {
            return ByteBuffer.wrap(value).asReadOnlyBuffer();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AdditionalInformation that = (AdditionalInformation) o;
            return type == that.type
                && Arrays.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // For type 2 and an empty value, Arrays.hashCode returns 1, giving 31 * 2 + 1 = 63. A
            // negative type byte adds a negative term.
            return 31 * type + Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return "AdditionalInformation["
                + "type=" + type
                + ", value=" + Arrays.toString(value)
                + ']';
        }
    }
}
