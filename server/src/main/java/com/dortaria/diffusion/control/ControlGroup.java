package com.dortaria.diffusion.control;

/**
 * ControlGroup.
 */
public interface ControlGroup {
}
