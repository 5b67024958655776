package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of creating a remote server: the server created, or the errors
 * of its definition.
 */
@Immutable
public final class CreateRemoteServerResult {

    private final RemoteServerDefinition remoteServer;
    private final List<ErrorReport> errors;

    private CreateRemoteServerResult(RemoteServerDefinition remoteServer, List<ErrorReport> errors) {
        this.remoteServer = remoteServer;
        this.errors = errors;
    }

    /**
     * @param remoteServer the server created
     * @return a successful result
     */
    public static CreateRemoteServerResult success(RemoteServerDefinition remoteServer) {
        return new CreateRemoteServerResult(remoteServer, Collections.emptyList());
    }

    /**
     * @param errors the errors of the definition
     * @return a failed result
     */
    public static CreateRemoteServerResult errors(List<? extends ErrorReport> errors) {
        return new CreateRemoteServerResult(null, List.copyOf(errors));
    }

    /**
     * @return the remote server created, or null if the result holds errors
     */
    public RemoteServerDefinition getRemoteServer() {
        return remoteServer;
    }

    /**
     * @return the errors, empty if the server was created
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return remoteServer != null ? "Created " + remoteServer : "Errors " + errors;
    }
}
