package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.StoreListener;

/**
 * Holds the system authentication model.
 */
public interface SystemAuthenticationStore {

    /** @return the current model */
    SystemAuthenticationModel getModel();

    /** @param listener told of the models of the store */
    void addModelListener(StoreListener<SystemAuthenticationModel> listener);

    /** @param listener a listener to remove */
    void removeModelListener(StoreListener<SystemAuthenticationModel> listener);
}
