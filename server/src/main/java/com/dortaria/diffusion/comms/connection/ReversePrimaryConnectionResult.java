package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A connection a primary server opened to a secondary, which the secondary accepted as the
 * connection of its session with the primary.
 */
@Immutable
public final class ReversePrimaryConnectionResult {

    private final NetworkChannel theNetworkChannel;
    private final ByteBuffer theInitialBuffer;

    /**
     * Constructor.
     *
     * @param networkChannel the connection
     * @param initialBuffer input read after the secondary's response, flipped for reading
     */
    public ReversePrimaryConnectionResult(NetworkChannel networkChannel, ByteBuffer initialBuffer) {
        theNetworkChannel = networkChannel;
        theInitialBuffer = initialBuffer;
    }

    /**
     * @return the connection
     */
    public NetworkChannel getNetworkChannel() {
        return theNetworkChannel;
    }

    /**
     * @return input read after the secondary's response
     */
    public ByteBuffer getInitialBuffer() {
        return theInitialBuffer;
    }
}
