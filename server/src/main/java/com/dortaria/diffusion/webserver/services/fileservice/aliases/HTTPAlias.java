package com.dortaria.diffusion.webserver.services.fileservice.aliases;

/** Skeleton. */
public class HTTPAlias {
}
