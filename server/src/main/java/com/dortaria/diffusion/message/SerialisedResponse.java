package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;

import net.jcip.annotations.Immutable;

/**
 * A service response still in its serialised form, to be read by the serialiser of the service.
 */
@Immutable
public final class SerialisedResponse {

    private final IBytes bytes;

    /**
     * Constructor.
     *
     * @param bytes the serialised response
     */
    public SerialisedResponse(IBytes bytes) {
        this.bytes = bytes;
    }

    /**
     * @return a stream reading the serialised response
     */
    public IBytesInputStream asInputStream() {
        return bytes.asInputStream();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + bytes.length() + " bytes]";
    }
}
