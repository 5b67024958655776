package com.dortaria.diffusion.client.features;

/** Skeleton. */
public class ErrorReportsException extends Exception {
}
