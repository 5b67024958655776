package com.dortaria.diffusion.servers;

/**
 * ListRemoteServersResult.
 */
public class ListRemoteServersResult {
}
