package com.dortaria.diffusion.io.bytes;

import net.jcip.annotations.Immutable;

/**
 * {@link IBytes} that are the whole of an array.
 */
@Immutable
public class WholeArrayIBytes extends ArrayIBytes {

    /**
     * Constructor. The array is shared, not copied.
     *
     * @param bytes the array
     */
    public WholeArrayIBytes(byte[] bytes) {
        super(bytes, 0, bytes.length);
    }
}
