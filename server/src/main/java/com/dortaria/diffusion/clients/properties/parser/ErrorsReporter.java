package com.dortaria.diffusion.clients.properties.parser;

/**
 * ErrorsReporter.
 */
public class ErrorsReporter {
}
