package com.dortaria.diffusion.client.security.authentication;

/** Skeleton. */
public class Authenticator {
}
