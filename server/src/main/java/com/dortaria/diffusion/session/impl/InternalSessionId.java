package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

/**
 * A {@link SessionId} as the server holds it: the instance of the server that made it, and a
 * value unique to that instance.
 */
public interface InternalSessionId extends SessionId {

    /**
     * @return the instance of the server that made the id
     */
    long getServerInstance();

    /**
     * @return the value, unique within the server instance
     */
    long getValue();
}
