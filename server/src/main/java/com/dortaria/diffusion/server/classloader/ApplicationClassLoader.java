package com.dortaria.diffusion.server.classloader;

/**
 * ApplicationClassLoader.
 */
public class ApplicationClassLoader {
}
