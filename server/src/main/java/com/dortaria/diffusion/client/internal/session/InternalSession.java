package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

/**
 * A client {@link Session} as its services see it.
 */
public interface InternalSession extends Session {
}
