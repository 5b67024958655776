package com.dortaria.diffusion.gateway;

/**
 * ServiceCallback.
 */
public interface ServiceCallback<T> {
}
