package com.dortaria.diffusion.persistence;

/**
 * PersistenceTopicSpecificationsImpl.
 */
public class PersistenceTopicSpecificationsImpl {
}
