package com.dortaria.diffusion.server.hooks;

/**
 * HookRunner.
 */
public class HookRunner {
}
