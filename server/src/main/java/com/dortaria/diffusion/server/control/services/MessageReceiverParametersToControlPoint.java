package com.dortaria.diffusion.server.control.services;

/**
 * MessageReceiverParametersToControlPoint.
 */
public class MessageReceiverParametersToControlPoint {
}
