package com.dortaria.diffusion.server.control.services;

/**
 * ServerParametersToControlPoint.
 */
public class ServerParametersToControlPoint {
}
