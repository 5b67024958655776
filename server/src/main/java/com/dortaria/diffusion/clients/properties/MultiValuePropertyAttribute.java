package com.dortaria.diffusion.clients.properties;

/**
 * MultiValuePropertyAttribute.
 */
public class MultiValuePropertyAttribute {
}
