package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Void}: there is no value, so nothing is written or read.
 */
@Immutable
public final class NullSerialiser extends AbstractSerialiser<Void> {

    @Override
    public void write(OutputStream out, Void value) {
        // A Void value has no content.
    }

    @Override
    protected Void readUnchecked(InputStream in) {
        return null;
    }
}
