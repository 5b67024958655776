package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * Description of a session: its principal, roles, connection type, protocol version and id.
 */
public interface SessionDescription extends AuthenticatedPrincipal, Journable {

    /**
     * Get the session connection type.
     *
     * @return the internal connection type.
     */
    InternalConnectionType getConnectionType();

    /**
     * Get the protocol version.
     *
     * @return the protocol version.
     */
    ProtocolVersion getProtocolVersion();

    /**
     * Get the original session id.
     *
     * @return the session id.
     */
    InternalSessionId getSessionId();
}
