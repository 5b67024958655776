package com.dortaria.diffusion.clients.impl;

/**
 * ClientValidatorImpl.
 */
public class ClientValidatorImpl {
}
