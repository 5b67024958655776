package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * The file that stores the registered gateway clients.
 */
public interface GatewayClientFileStore extends SerialisedObjectFileStore<GatewayClient> {
}
