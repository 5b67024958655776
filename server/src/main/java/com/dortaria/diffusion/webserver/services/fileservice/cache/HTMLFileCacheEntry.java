package com.dortaria.diffusion.webserver.services.fileservice.cache;

/** Skeleton. */
public class HTMLFileCacheEntry {
}
