package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * The file that stores the branch mapping tables.
 */
public interface BranchMappingTableFileStore extends SerialisedObjectFileStore<SessionTrees.BranchMappingTable> {
}
