package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceLogger;
import com.dortaria.diffusion.topic.TopicServices;

/**
 * A writer for persistence fileStore.
 *
 */
public interface PersistenceFileStore extends PersistenceLogger {

  /**
   * Register with the file store to receive events.
   *
   * @param listener for events
   */
  void addListener(PersistenceFileStoreListener listener);

  /**
   * Remove listener registered with {@link #addListener(PersistenceFileStoreListener)}.
   * @param listener to remove
   */
  void removeListener(PersistenceFileStoreListener listener);

  /**
   * Restore data from all available files.
   *
   * @param services The topic service.
   */
  void restore(TopicServices services);

  /**
   * Compact the log by writing an up-to-date checkpoint.
   * @return whether any compaction was performed
   * @throws PersistenceException if compaction fails
   */
  boolean compact() throws PersistenceException;

  /**
   * Returns the id for the persistence store.
   *
   * @return The id for the persistence store.
   */
  int getStoreId();

  /**
   * Close the file writer.
   */
  void close();
}
