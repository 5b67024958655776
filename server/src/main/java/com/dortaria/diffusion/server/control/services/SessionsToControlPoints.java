package com.dortaria.diffusion.server.control.services;

/**
 * SessionsToControlPoints.
 */
public interface SessionsToControlPoints {
}
