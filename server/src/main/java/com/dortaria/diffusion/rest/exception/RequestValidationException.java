package com.dortaria.diffusion.rest.exception;

/** Skeleton. */
public class RequestValidationException extends Exception {
}
