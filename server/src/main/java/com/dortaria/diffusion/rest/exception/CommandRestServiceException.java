package com.dortaria.diffusion.rest.exception;

/** Skeleton. */
public class CommandRestServiceException extends Exception {
}
