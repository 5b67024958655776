package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * The file that stores the remote server definitions.
 */
public interface RemoteServerFileStore extends SerialisedObjectFileStore<RemoteServerDefinition> {
}
