package com.dortaria.diffusion;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for shutting down the server.
 */
public interface Shutdown {

  /**
   * Shut the server down synchronously.
   *
   * @param reason The reason it is going down
   * @param adminName The name of the admin that is shutting down the server
   */
  void shutdown(String reason, String adminName);

  /**
   * Shutdown the server asynchronously.
   *
   * @param reason The reason it is going down
   * @param adminName The name of the admin that is shutting down the server
   * @return A future that completes when the shutdown has finished
   */
  CompletableFuture shutdownAsync(String reason, String adminName);
}
