package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.StoreListener;

/**
 * Holds the security model.
 */
public interface SecurityStore {

    /** @return the current model */
    SecurityModel getModel();

    /** @param listener told of the models of the store */
    void addModelListener(StoreListener<SecurityModel> listener);

    /** @param listener a listener to remove */
    void removeModelListener(StoreListener<SecurityModel> listener);
}
