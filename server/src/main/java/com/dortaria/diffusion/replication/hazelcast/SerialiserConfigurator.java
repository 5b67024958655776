/*
 * Registers custom Hazelcast serialisers for the cluster's replicated map values and entry
 * processors, and limits which classes Hazelcast may deserialise by reflection. The public
 * constructor first builds a serialisation context from a shared set of serialisers plus
 * collaborator objects, and the second constructor reads a positive type ID offset from a system
 * property. When Hazelcast calls configureNode, each replicated type is mapped to a serialiser
 * looked up in that context and wrapped with an on-the-wire type ID of offset plus a fixed
 * per-type number. The same SerializationConfig then receives a Java serialisation whitelist,
 * unless one is already configured.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.ClassFilter;
import com.hazelcast.config.Config;
import com.hazelcast.config.JavaSerializationFilterConfig;
import com.hazelcast.config.SerializationConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.nio.serialization.StreamSerializer;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.info.ClientInfoSerialiser;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterGlobalScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandlersForServer;
import com.dortaria.diffusion.clustering.routing.hazelcast.GlobalHandlerBackupProcessor;
import com.dortaria.diffusion.clustering.routing.hazelcast.PathHandlerBackupProcessor;
import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterGlobalScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterPathScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.DeregisterGlobalScopeHandlerSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.DeregisterPathScopeHandlerSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.DeregisterPathScopeHandlersForServerSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.GlobalHandlerBackupProcessorSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.PathHandlerBackupProcessorSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.RegisterGlobalScopeHandlerSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.RegisterPathScopeHandlerSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.StringSetHierarchyIndexWrapperSerialiser;
import com.dortaria.diffusion.comms.connection.ConnectionInfoSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.hazelcast.serialisers.SessionDataSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.BackupClaimSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClaimSessionLock;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClaimSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClusterLockAllocation;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClusterSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.IsSessionLockForUnknownServer;
import com.dortaria.diffusion.hazelcast.sessionlocks.IsSessionLockForUnknownServerSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.RemoveSessionLock;
import com.dortaria.diffusion.hazelcast.sessionlocks.RemoveSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.AppendResultHazelcastSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.ApplyRemoveSelectionFromAllScopesSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.ApplySelectionEventSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.HazelcastSerialiserAdapter;
import com.dortaria.diffusion.replication.hazelcast.serialisers.PasswordHashSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.ReplicateSessionSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplyRemoveSelectionFromAllScopes;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.replication.hazelcast.sessions.ReplicateSession;
import com.dortaria.diffusion.replication.partitions.BackupClaimPartitionSerialiser;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResultSerialiser;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionSerialiser;
import com.dortaria.diffusion.replication.topic.log.AddSerialised;
import com.dortaria.diffusion.replication.topic.log.AddSerialisedSerialiser;
import com.dortaria.diffusion.replication.topic.log.AppendRecord;
import com.dortaria.diffusion.replication.topic.log.AppendRecordSerialiser;
import com.dortaria.diffusion.replication.topic.log.AppendRecords;
import com.dortaria.diffusion.replication.topic.log.AppendRecordsSerialiser;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryComplete;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryCompleteSerialiser;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogSerialiser;
import com.dortaria.diffusion.replication.topic.log.PersistenceRecordsSerialiser;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessor;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessorSerialiser;
import com.dortaria.diffusion.replication.topic.log.RemoveSerialised;
import com.dortaria.diffusion.replication.topic.log.RemoveSerialisedSerialiser;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjects;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjectsSerialiser;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedPartitionRecords;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedPartitionRecordsSerialiser;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedSerialisedObjects;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedSerialisedObjectsSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGenerationSerialiser;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelectionsSerialiser;
import com.dortaria.diffusion.topics.selections.TopicSelectionsSerialiser;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import org.slf4j.Logger;

/**
 * {@link HazelcastConfigurator} implementation that configures Hazelcast to
 * use custom serialisers for the data structures on replicated maps and
 * entry processors
 *
 */
public final class SerialiserConfigurator implements HazelcastConfigurator {

    /**
     * System property used to configure the Hazelcast type ID offset.
     */
    public static final String HAZELCAST_SERIALISER_TYPE_ID_OFFSET = "diffusion.hazelcast.serialiser.offset";
    /**
     * The messages logged here are keys such as HAZELCAST_REFLECTIVE_COMPACT_DISABLED rather than
     * literal text, since the logger comes from the i18n logger factory.
     */
    private static final Logger LOG = I18nLogger.getLogger(SerialiserConfigurator.class);
    /**
     * Context that diffusionSerialiser asks for each serialiser by class, so every serialiser
     * class registered in configureSerialisation must be obtainable from it.
     */
    private final SerialisationContext serialisationContext;
    /**
     * Added to every per-type number to form the Hazelcast type ID. With the default of 1,
     * SessionIdSerialiser gets 1 + 0 = 1 and RemoveSessionLockSerialiser gets 1 + 51 = 52.
     */
    private final int serialiserOffset;

    /**
     * @param passwordSchemes the password schemes
     * @param delegateContext the serialisers to use for serialising cluster messages
     * @param persistenceCompactorFactory {@link PersistenceCompacterFactory} to use for compaction.
     * @param compactionFailureHandler {@link CompactionFailureHandler} to use for compaction failures.
     * @param topicSelectorParser {@link ServerTopicSelectorParser} to use for topics.
     * @param dataTypes the data types provider.
     */
    public SerialiserConfigurator(
            final SerialisationContext delegateContext,
            final PasswordSchemes passwordSchemes,
            final PersistenceCompacterFactory persistenceCompactorFactory,
            final CompactionFailureHandler compactionFailureHandler,
            final ServerTopicSelectorParser topicSelectorParser,
            final DataTypes dataTypes) {

        // Builds the Hazelcast-specific context before delegating, so the offset check and field
        // assignment live in a single constructor. Note that this call passes passwordSchemes
        // first, matching the factory method's order and not this constructor's order.
        this(
                createHazelcastSerialisationContext(
                        passwordSchemes,
                        delegateContext,
                        persistenceCompactorFactory,
                        compactionFailureHandler,
                        topicSelectorParser,
                        dataTypes));
    }

    /**
     * Accepts a ready-made serialisation context as is and only reads and validates the offset,
     * without building anything.
     */
    SerialiserConfigurator(final SerialisationContext delegateContext) {
        // Held and used directly, with no copy taken. All later serialiser lookups go through this
        // reference.
        this.serialisationContext = delegateContext;
        // Reads the offset from the diffusion.hazelcast.serialiser.offset system property, passing
        // 1 as the default value. Every node in a cluster must resolve the same offset, or the
        // type IDs written by one node will not match those expected by another.
        this.serialiserOffset = ConfigurationUtils.getIntegerSystemProperty(HAZELCAST_SERIALISER_TYPE_ID_OFFSET, 1);

        // Hazelcast reserves zero and negative type IDs for its own serialisers. The smallest ID
        // built here is offset + 0, so the offset must be at least 1 for every custom ID to stay
        // positive.
        if (this.serialiserOffset <= 0) {
            // The check runs at construction time, so a bad property value stops the configurator
            // from being created. The failure therefore surfaces before any Hazelcast config is
            // touched.
            throw new IllegalStateException("The serialisation type ID offset must be greater than 0");
        }
    }

    /**
     * Configure Hazelcast
     */
    @Override
    public void configureNode(final Config config) {
        // Both following steps modify this same object, taken from the node's Config, so their
        // changes land in the configuration Hazelcast starts with.
        final SerializationConfig serializationConfig = config.getSerializationConfig();

        // Serialiser registration and the filter step touch different parts of the
        // SerializationConfig. Neither reads what the other writes, so their order does not affect
        // the result.
        configureSerialisation(serializationConfig);
        // Runs after the serialisers are added. It only adds a filter when none exists, so calling
        // configureNode again on the same Config leaves the first filter in place.
        restrictReflectiveCompactSerialisation(serializationConfig);
    }

    /**
     * Restricts Hazelcast's zero-config reflective compact serialisation,
     * unless a filter for it has already been configured.
     *
     * @param config the serialisation config to use
     */
    static void restrictReflectiveCompactSerialisation(final SerializationConfig config) {
        // Both the custom serialisers and this filter are applied to the same SerializationConfig
        // obtained from the node's Config.
        // Hazelcast 5.3 has no filter for zero-config compact serialisation, so the
        // Java serialisation filter restricts reflective deserialisation instead.
        final JavaSerializationFilterConfig configured = config.getJavaSerializationFilterConfig();
        // A null result means nothing has set a Java serialisation filter yet, so the server
        // installs its own. A non-null filter, for example one coming from the operator's
        // Hazelcast configuration, is kept unchanged.
        if (configured == null) {
            // No filter configured: only Hazelcast's default whitelist and the server's own
            // entry processors, which have no explicit serialiser, are allowed
            config.setJavaSerializationFilterConfig(new JavaSerializationFilterConfig()
                    .setWhitelist(new ClassFilter().addPrefixes("com.dortaria.diffusion.")));
            // Logged only when the server's own whitelist was installed. The else branch logs the
            // existing filter instead, so exactly one of the two messages appears per call.
            LOG.info("HAZELCAST_REFLECTIVE_COMPACT_DISABLED");
        }
        else {
            // Reflective compact serialisation has been restricted by Hazelcast configuration
            LOG.info("HAZELCAST_REFLECTIVE_COMPACT_OPERATOR_FILTER", configured);
        }
    }

    /**
     * Configures the serialisers that Hazelcast will use to serialise
     * the data structures that appear on the replicated maps and entry
     * processors.
     *
     * @param config the serialisation configuration
     */
    void configureSerialisation(final SerializationConfig config) {
        // Each entry pairs a class with a fixed per-type number that is added to serialiserOffset.
        // The numbers are not contiguous: 2 to 5, 11 to 15, 18, 20, 30 and 31 are not passed to
        // diffusionSerialiser. PartitionLog.AppendResult takes 17 through serialiserConfig, which
        // has its offset added inline. Changing an existing number changes the wire format between
        // nodes. A new entry needs a number no other entry uses, including 17, and must check that
        // offset plus that number does not collide with an ID used elsewhere.
        config.addSerializerConfig(diffusionSerialiser(0, InternalSessionId.class, SessionIdSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(1, ClientInfo.class, ClientInfoSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(6, SessionData.class, SessionDataSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(7, ApplySelectionEvent.class, ApplySelectionEventSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(8, SessionToken.class, SessionTokenSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(9, ApplyRemoveSelectionFromAllScopes.class, ApplyRemoveSelectionFromAllScopesSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(10, ConversationId.class, ConversationIdSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(16, ReplicateSession.class, ReplicateSessionSerialiser.class))
                .addSerializerConfig(serialiserConfig(new AppendResultHazelcastSerialiser(serialiserOffset + 17), PartitionLog.AppendResult.class))
                .addSerializerConfig(diffusionSerialiser(19, PasswordHash.class, PasswordHashSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(21, ClaimPartition.class, ClaimPartitionSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(22,  PartitionLog.class, PartitionLogSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(23, PartitionGeneration.class, PartitionGenerationSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(24, AppendRecord.class, AppendRecordSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(25, AppendRecords.class, AppendRecordsSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(26, PersistenceRecords.class, PersistenceRecordsSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(27, TryGetOwnedPartitionRecords.class, TryGetOwnedPartitionRecordsSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(28, ClaimPartitionResult.class, ClaimPartitionResultSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(29, MarkPartitionFileRecoveryComplete.class, MarkPartitionFileRecoveryCompleteSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(32, ClaimPartition.BackupClaimPartition.class, BackupClaimPartitionSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(33, ClaimSessionLock.class, ClaimSessionLockSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(34, IsSessionLockForUnknownServer.class, IsSessionLockForUnknownServerSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(35, ClusterLockAllocation.class, ClusterSessionLockSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(36, ClaimSessionLock.BackupClaimSessionLock.class, BackupClaimSessionLockSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(37, AddSerialised.class, AddSerialisedSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(38, SerialisedObjects.class, SerialisedObjectsSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(39, TryGetOwnedSerialisedObjects.class, TryGetOwnedSerialisedObjectsSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(40, RemoveSerialised.class, RemoveSerialisedSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(41, RegisterGlobalScopeHandler.class, RegisterGlobalScopeHandlerSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(42, GlobalHandlerBackupProcessor.class, GlobalHandlerBackupProcessorSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(43, DeregisterGlobalScopeHandler.class, DeregisterGlobalScopeHandlerSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(44, RegisterPathScopeHandler.class, RegisterPathScopeHandlerSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(45, StringSetHierarchyIndexWrapper.class, StringSetHierarchyIndexWrapperSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(46, PathHandlerBackupProcessor.class, PathHandlerBackupProcessorSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(47, DeregisterPathScopeHandler.class, DeregisterPathScopeHandlerSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(48, DeregisterPathScopeHandlersForServer.class, DeregisterPathScopeHandlersForServerSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(49, RangeQueryProcessor.class, RangeQueryProcessorSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(50, RangeQueryResult.class, RangeQueryResultSerialiser.class))
                .addSerializerConfig(diffusionSerialiser(51, RemoveSessionLock.class, RemoveSessionLockSerialiser.class));
    }

    /**
     * Create a Hazelcast {@link SerializerConfig} using the provided type and
     * Diffusion serialiser.
     *
     * @param typeId type ID used to identify serialised data on-the-wire
     * @param type class of the data to be serialised
     * @param serialiserType class of the Diffusion serialiser.
     * @param <T> erased type of the data to be serialised
     * @return a Hazelcast serialiser configuration object
     */
    private <T> SerializerConfig diffusionSerialiser(
            final int typeId,
            final Class<? extends T> type,
            final Class<? extends Serialiser<T>> serialiserType) {

        // Looks up the serialiser instance by class in serialisationContext and wraps it in the
        // adapter together with the offset type ID. Hazelcast then sees a StreamSerializer for the
        // given type class. For example, ClaimPartition with typeId 21 and the default offset is
        // written with ID 22.
        return new SerializerConfig()
                .setTypeClass(type)
                .setImplementation(
                        new HazelcastSerialiserAdapter<>(
                                serialiserOffset + typeId,
                                serialisationContext.getInstance(serialiserType)));
    }

    private static <T> SerializerConfig serialiserConfig(final StreamSerializer<T> serializer, final Class<T> type) {
        // Binds the given serializer object as is to the type class. No lookup in
        // serialisationContext is made, so this path does not depend on the context containing
        // anything.
        return new SerializerConfig()
                .setTypeClass(type)
                .setImplementation(serializer);
    }

    /**
     * Builds a serialisation context to be used by Hazelcast.
     *
     * @param passwordSchemes the password schemes to use
     * @param commonSerialisers the serialisation context whose serialisers are included
     * @param persistenceCompacterFactory the {@link PersistenceCompacterFactory} to use for compaction.
     * @param compactionFailureHandler the {@link CompactionFailureHandler} to use for compaction failures.
     * @param topicSelectorParser used to parse topic selectors.
     * @param dataTypes the data types.
     * @return the serialisation context
     */
    public static SerialisationContext createHazelcastSerialisationContext(
            final PasswordSchemes passwordSchemes,
            final SerialisationContext commonSerialisers,
            final PersistenceCompacterFactory persistenceCompacterFactory,
            final CompactionFailureHandler compactionFailureHandler,
            final ServerTopicSelectorParser topicSelectorParser,
            final DataTypes dataTypes) {

        // Starts an empty builder. Everything the Hazelcast serialisers may ask for has to be
        // added to it before build is called.
        final PicoSerialisationContextBuilder builder = new PicoSerialisationContextBuilder();

        // Copies every serialiser from the shared context first, so the Hazelcast context contains
        // all of them alongside the ones added below.
        for (final Serialiser<?> s : commonSerialisers.serialisers()) {
            // Each common serialiser is added as an existing instance, not as a class, so the
            // object from commonSerialisers is the one placed in the built context.
            builder.add(s);
        }

        builder.add(passwordSchemes).add(persistenceCompacterFactory).add(compactionFailureHandler)
                .add(topicSelectorParser).add(dataTypes)
                .add(ApplyRemoveSelectionFromAllScopesSerialiser.class)
                .add(ApplySelectionEventSerialiser.class)
                .add(ClientInfoSerialiser.class)
                .add(ReplicateSessionSerialiser.class)
                .add(ConnectionInfoSerialiser.class)
                .add(SessionDataSerialiser.class)
                .add(SessionTokenSerialiser.class)
                .add(ScopedTopicSelectionsSerialiser.class)
                .add(TopicSelectionsSerialiser.class)
                .add(PasswordHashSerialiser.class)
                .add(PersistenceRecordSerialiser.class)
                .add(ClaimPartitionSerialiser.class)
                .add(ClaimPartitionResultSerialiser.class)
                .add(PartitionLogSerialiser.class)
                .add(AppendRecordSerialiser.class)
                .add(AppendRecordsSerialiser.class)
                .add(PersistenceRecordsSerialiser.class)
                .add(TryGetOwnedPartitionRecordsSerialiser.class)
                .add(MarkPartitionFileRecoveryCompleteSerialiser.class)
                .add(BackupClaimPartitionSerialiser.class)
                .add(ClaimSessionLockSerialiser.class)
                .add(BackupClaimSessionLockSerialiser.class)
                .add(RemoveSessionLockSerialiser.class)
                .add(IsSessionLockForUnknownServerSerialiser.class)
                .add(ClusterSessionLockSerialiser.class)
                .add(AddSerialisedSerialiser.class)
                .add(RemoveSerialisedSerialiser.class)
                .add(SerialisedObjectsSerialiser.class)
                .add(TryGetOwnedSerialisedObjectsSerialiser.class)
                .add(RegisterGlobalScopeHandlerSerialiser.class)
                .add(GlobalHandlerBackupProcessorSerialiser.class)
                .add(DeregisterGlobalScopeHandlerSerialiser.class)
                .add(RegisterPathScopeHandlerSerialiser.class)
                .add(StringSetHierarchyIndexWrapperSerialiser.class)
                .add(PathHandlerBackupProcessorSerialiser.class)
                .add(DeregisterPathScopeHandlerSerialiser.class)
                .add(DeregisterPathScopeHandlersForServerSerialiser.class)
                .add(InternalTopicSpecificationFactoryImpl.class)
                .add(TopicTypeToDataType.class)
                .add(RangeQueryProcessorSerialiser.class);

        // Returns the context that the package-private constructor stores in serialisationContext
        // for all later getInstance lookups.
        return builder.build();
    }
}
