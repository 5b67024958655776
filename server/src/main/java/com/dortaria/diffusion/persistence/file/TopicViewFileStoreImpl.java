package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewFileStore;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the topic views.
 */
@ThreadSafe
public final class TopicViewFileStoreImpl
    extends SerialisedObjectFileStoreImpl<TopicViewModel>
    implements TopicViewFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "TopicViews";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the topic views to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public TopicViewFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        TopicViewPersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.TOPIC_VIEW, fileFactories, threadPools, serialiser);
    }
}
