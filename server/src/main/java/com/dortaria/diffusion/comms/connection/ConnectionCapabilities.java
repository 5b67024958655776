package com.dortaria.diffusion.comms.connection;

import net.jcip.annotations.Immutable;

/**
 * What a client connection can do, as flags in a byte: whether it uses the unified API
 * encoding, and whether it accepts zlib compressed messages.
 */
@Immutable
public final class ConnectionCapabilities {

    private static final int UNIFIED = 0x01;
    private static final int ZLIB = 0x02;

    private static final ConnectionCapabilities[] ALL = new ConnectionCapabilities[256];

    static {
        for (int i = 0; i < ALL.length; ++i) {
            ALL[i] = new ConnectionCapabilities((byte) i);
        }
    }

    /** No capabilities. */
    public static final ConnectionCapabilities NO_CAPABILITIES = ALL[0];
    /** Every capability of a unified API connection. */
    public static final ConnectionCapabilities UNIFIED_ALL_CAPABILITIES = ALL[UNIFIED | ZLIB];

    private final byte theFlags;

    private ConnectionCapabilities(byte flags) {
        theFlags = flags;
    }

    /**
     * @param b the flags
     * @return the capabilities
     */
    public static ConnectionCapabilities fromByte(byte b) {
        return ALL[b & 0xFF];
    }

    /**
     * @return the flags
     */
    public byte asByte() {
        return theFlags;
    }

    /**
     * @return true if the connection accepts zlib compressed messages
     */
    public boolean supportsZlibCompression() {
        return (theFlags & ZLIB) != 0;
    }

    /**
     * @return the same capabilities without zlib compression
     */
    public ConnectionCapabilities withoutZlibCompression() {
        return ALL[theFlags & ~ZLIB & 0xFF];
    }

    @Override
    public String toString() {
        return "ConnectionCapabilities[" + Integer.toHexString(theFlags & 0xFF) + "]";
    }
}
