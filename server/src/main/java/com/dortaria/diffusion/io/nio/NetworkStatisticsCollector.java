package com.dortaria.diffusion.io.nio;

import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/**
 * Counts the bytes read from and written to the network.
 */
@ThreadSafe
public final class NetworkStatisticsCollector {

    private final LongAdder theBytesRead = new LongAdder();
    private final LongAdder theBytesWritten = new LongAdder();

    /**
     * @param bytes a number of bytes read
     */
    public void bytesRead(int bytes) {
        theBytesRead.add(bytes);
    }

    /**
     * @param bytes a number of bytes written
     */
    public void bytesWritten(int bytes) {
        theBytesWritten.add(bytes);
    }
}
