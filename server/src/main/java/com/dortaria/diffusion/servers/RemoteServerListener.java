package com.dortaria.diffusion.servers;

/**
 * RemoteServerListener.
 */
public class RemoteServerListener {
}
