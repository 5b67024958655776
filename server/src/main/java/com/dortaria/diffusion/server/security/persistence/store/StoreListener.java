package com.dortaria.diffusion.server.security.persistence.store;

/**
 * StoreListener.
 */
public class StoreListener<T> {
}
