package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.WholeArrayIBytes;

import net.jcip.annotations.Immutable;

/**
 * The opaque serialised {@link ForwardedCommandResponse} object returned to the
 * sender.
 *
 *
 */
@Immutable
public final class ForwardedCommandResponse extends WholeArrayIBytes {

    /**
     * Constructor.
     *
     * @param bytes serialised result
     */
    public ForwardedCommandResponse(final byte[] bytes) {
        // The whole array is taken as the serialised result.
        super(bytes);
    }

    @Override
    public String toString() {
        // The superclass text follows the class name with no separator.
        return getClass().getSimpleName() + super.toString();
    }
}
