package com.dortaria.diffusion.persistence;

/**
 * PersistenceRecords.
 */
public class PersistenceRecords {
}
