package com.dortaria.diffusion.rest.gateway;

/** Skeleton. */
public class ConfigManagementRequestResponseHandler {
}
