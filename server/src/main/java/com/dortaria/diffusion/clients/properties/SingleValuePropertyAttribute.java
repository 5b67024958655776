package com.dortaria.diffusion.clients.properties;

/**
 * SingleValuePropertyAttribute.
 */
public class SingleValuePropertyAttribute {
}
