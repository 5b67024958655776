package com.dortaria.diffusion.server.control.services;

/**
 * ParametersToControlPoint.
 */
public class ParametersToControlPoint<T> {
}
