package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;

/**
 * A security store that update scripts change.
 */
public interface UpdatableSecurityStore extends SecurityStore, UpdatableStore<SecurityModel> {
}
