package com.dortaria.diffusion.persistence;

/**
 * PersistenceException.
 */
public class PersistenceException extends Exception {
}
