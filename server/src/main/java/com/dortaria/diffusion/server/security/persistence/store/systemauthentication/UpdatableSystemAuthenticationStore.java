package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;

/**
 * A system authentication store that update scripts change.
 */
public interface UpdatableSystemAuthenticationStore
    extends SystemAuthenticationStore, UpdatableStore<SystemAuthenticationModel> {
}
