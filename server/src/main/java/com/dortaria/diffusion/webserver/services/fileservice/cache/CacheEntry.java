package com.dortaria.diffusion.webserver.services.fileservice.cache;

/** Skeleton. */
public interface CacheEntry {
}
