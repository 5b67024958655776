package com.dortaria.diffusion.clients.services;

/**
 * ServiceCallback.
 */
public interface ServiceCallback<T> {
}
