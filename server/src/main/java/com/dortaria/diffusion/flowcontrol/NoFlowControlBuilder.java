package com.dortaria.diffusion.flowcontrol;

import net.jcip.annotations.Immutable;

/**
 * The flow control component of a server that applies no flow control: sessions are never held
 * back on account of the server's load.
 */
@Immutable
public final class NoFlowControlBuilder {
}
