package com.dortaria.diffusion.rest;

/** Skeleton. */
public class LoginRestServiceMapper {
}
