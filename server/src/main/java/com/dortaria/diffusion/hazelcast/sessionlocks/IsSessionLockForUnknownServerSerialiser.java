package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link IsSessionLockForUnknownServer}, which has no state.
 */
@Immutable
public final class IsSessionLockForUnknownServerSerialiser extends AbstractSerialiser<IsSessionLockForUnknownServer> {

    @Override
    public void write(OutputStream out, IsSessionLockForUnknownServer value) {
        // The predicate has no state to write.
    }

    @Override
    protected IsSessionLockForUnknownServer readUnchecked(InputStream in) {
        return new IsSessionLockForUnknownServer();
    }
}
