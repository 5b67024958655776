package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Component responsible for interfacing internals into remote servers
 * component.
 */
public interface RemoteServerServices extends Startable {

  /**
   * Create a remote server definition using the given command's details.
   *
   * @param caller the {@link SessionDescription} of the caller command session
   * @param definition the {@link RemoteServerDefinition} to create
   *
   * @return a future that completes with the result of the creation
   */
  CompletableFuture<CreateRemoteServerResult> createRemoteServer(
      SessionDescription caller,
      RemoteServerDefinition definition);

  /**
   * Remove a remote server definition using the given command's details.
   *
   * @param caller the {@link SessionDescription} of the caller command
   *               session
   * @param serverName a server's name used to identify the server
   *
   * @return a future that completes when the definition has been removed
   */
  CompletableFuture<Void> removeRemoteServer(
      SessionDescription caller,
      String serverName);

  /**
   * Check if a connection to the passed Remote server is currently valid.
   *
   * @param request the {@link CheckRemoteServerRequest} specifying which
   *                remote server to check
   *
   * @return a {@link CompletableFuture} which is completed with the result
   *         of the check when it completes
   */
  CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(CheckRemoteServerRequest request);

  /**
   * Get the current list of remote servers.
   *
   * @return The current list.
   */
  List<RemoteServers.RemoteServer> getRemoteServers();

  /**
   * Register a new remote server set up as a secondary acceptor.
   *
   * @param caller   The caller of this operation.
   * @param serverId The server Id for the new remote server.
   * @param queueName The queueName for the new remote server.
   * @return future that completes when the operation is performed.
   */
  CompletableFuture<Void> registerSecondaryAcceptor(
      InternalClient caller,
      String serverId,
      String queueName);
}
