package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.MultiplexerReplicationStream;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SingletonMessageCache;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link OutboundReplicationStreams}.
 *
 */
@Immutable
public final class OutboundReplicationStreamsImpl implements OutboundReplicationStreams {
  /**
   * System property to enable compression of replicated updates, default false.
   */
  /* package */ static final String COMPRESS_REPLICATED_UPDATES_PROPERTY =
      "diffusion.replication.compress_updates";

  /**
   * Service for sending to the replication streams.
   */
  private final OneWayServiceLocator serviceLocator;

  /**
   * Constructor.
   *
   * @param serviceLocator the service locator
   */
  public OutboundReplicationStreamsImpl(OneWayServiceLocator serviceLocator) {
    this.serviceLocator = serviceLocator;
  }

  /**
   * Create a {@link OneWayServiceLocator.OneWayServiceReference} for a given {@link OneWayServiceDefinition}.
   *
   * @param <C> the command type
   * @param definition the service definition
   * @return the service reference
   */
  private <C> OneWayServiceLocator.OneWayServiceReference<C> createServiceReference(OneWayServiceDefinition<C> definition) {
    // Each reference is bound to the client connection type and the current protocol version, and
    // uses a SingletonMessageCache for the encoded messages.
    return serviceLocator
        .obtainOneWayService(definition, SingletonMessageCache::new)
        .referenceFor(
            ConnectionTypeProvider.clientType(),
            ProtocolVersion.CURRENT_VERSION);
  }

  @Override
  public void onNewSession(ServerMultiplexerState state, RecipientMultiplexerState client) {
    // Boolean.getBoolean reads the system property on every new session, so compression is on only
    // when it equals "true" (any case), and changing it affects only sessions created afterwards.
    // Unset or any other value gives uncompressed updates.
    TopicMessageFormat updateFormat = Boolean.getBoolean(COMPRESS_REPLICATED_UPDATES_PROPERTY) ?
            state.getZlibMessageFormat() :
            TopicMessageFormat.UNCOMPRESSED_FORMAT;

    // Every session gets its own stream holding six fresh service references. That stream is
    // registered against this client, so all replication traffic for the session goes through it.
    state.addReplicationStream(client, new ReplicationStreamImpl(
        createServiceReference(ServerServices.PARTITION_EVENT),
        createServiceReference(ServerServices.REPLICATION_STREAM_TOPIC_ADDED),
        createServiceReference(ServerServices.REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE),
        createServiceReference(ServerServices.REPLICATION_STREAM_TOPIC_REMOVED),
        createServiceReference(ServerServices.SEND_SERIALISED_OBJECT),
        createServiceReference(ServerServices.REMOVE_SERIALISED_OBJECT),
        client,
        updateFormat
        ));
  }

  /**
   * An implementation of {@link MultiplexerReplicationStream} wrapping service references.
   */
  @MultiplexerOnly
  private static final class ReplicationStreamImpl implements MultiplexerReplicationStream {
    /**
     * {@link OneWayServiceLocator.OneWayServiceReference} to send a {@link PartitionEvent}.
     */
    private final OneWayServiceLocator.OneWayServiceReference<PartitionEvent> partitionEventService;

    /**
     * {@link OneWayServiceLocator.OneWayServiceReference} to send a {@link TopicSpecificationInfo} for an added topic.
     */
    private final OneWayServiceLocator.OneWayServiceReference<TopicSpecificationInfo> topicAddedService;

    /**
     * {@link OneWayServiceLocator.OneWayServiceReference} to send a {@link TopicAddedWithValue} for an added topic.
     */
    private final OneWayServiceLocator.OneWayServiceReference<TopicAddedWithValue> topicAddedWithValueService;

    /**
     * {@link OneWayServiceLocator.OneWayServiceReference} to send a {@link TopicRemoved} for a removed topic.
     */
    private final OneWayServiceLocator.OneWayServiceReference<TopicRemoved> topicRemovedService;

    /**
     * {@link OneWayServiceLocator.OneWayServiceReference} to send a {@link SerialisedObject}.
     */
    private final OneWayServiceLocator.OneWayServiceReference<SerialisedObject> serialisedObjectService;

    /**
     * {@link OneWayServiceLocator.OneWayServiceReference} to send a {@link SerialisedKey} to remove a serialised object.
     */
    private final OneWayServiceLocator.OneWayServiceReference<SerialisedKey> removeSerialisedObjectService;

    /**
     * Client stream is connected to.
     */
    private final RecipientMultiplexerState client;

    /**
     * The message format to use for updates.
     */
    private final TopicMessageFormat updateFormat;

    /**
     * Constructor.
     */
    ReplicationStreamImpl(
        OneWayServiceLocator.OneWayServiceReference<PartitionEvent> partitionEventService,
        OneWayServiceLocator.OneWayServiceReference<TopicSpecificationInfo> topicAddedService,
        OneWayServiceLocator.OneWayServiceReference<TopicAddedWithValue> topicAddedWithValueService,
        OneWayServiceLocator.OneWayServiceReference<TopicRemoved> topicRemovedService,
        OneWayServiceLocator.OneWayServiceReference<SerialisedObject> serialisedObjectService,
        OneWayServiceLocator.OneWayServiceReference<SerialisedKey> removeSerialisedObjectService,
        RecipientMultiplexerState client,
        TopicMessageFormat updateFormat) {
      this.partitionEventService = partitionEventService;
      this.topicAddedService = topicAddedService;
      this.topicAddedWithValueService = topicAddedWithValueService;
      this.topicRemovedService = topicRemovedService;
      this.serialisedObjectService = serialisedObjectService;
      this.removeSerialisedObjectService = removeSerialisedObjectService;
      this.client = client;
      this.updateFormat = updateFormat;
    }

    /**
     * The lambda runs the encoded message through sendMessage, so the service reference only
     * encodes the event and never picks the recipient.
     */
    @Override
    public void onPartitionEvent(
        ServerMultiplexerState state,
        PartitionEvent event) {
      // Partition events are always sent with IN_ORDER priority, whatever the priority of the
      // topics they concern. Topic additions and removals instead use the priority passed in for
      // that topic.
      partitionEventService.sendOneWay(m -> sendMessage(state, m), event, MessagePriority.IN_ORDER);
    }

    @Override
    public void onTopicAdded(ServerMultiplexerState state, TopicSpecificationInfo topicInfo, InternalTopicSpecification.TopicPriority topicPriority) {
      topicAddedService.sendOneWay(m -> sendMessage(state, m), topicInfo, topicPriority);
    }

    @Override
    public void onTopicAdded(ServerMultiplexerState state, TopicAddedWithValue topicWithValue, InternalTopicSpecification.TopicPriority topicPriority) {
      topicAddedWithValueService.sendOneWay(m -> sendMessage(state, m), topicWithValue, topicPriority);
    }

    @Override
    public void onTopicUpdate(ServerMultiplexerState state, TopicMessageSource update) {
      // Updates skip the service references. The source builds the message in the format chosen
      // when the session started, so a session keeps the same update format for its whole life.
      sendMessage(state, update.messageFor(updateFormat));
    }

    @Override
    public void onTopicRemoved(ServerMultiplexerState state, TopicRemoved removalNotification, InternalTopicSpecification.TopicPriority topicPriority) {
      topicRemovedService.sendOneWay(m -> sendMessage(state, m), removalNotification, topicPriority);
    }

    @Override
    public void onSerialisedObject(ServerMultiplexerState state, SerialisedObject object) {
      // No priority is given here, so serialised objects go with whatever default sendOneWay uses,
      // unlike partition and topic events.
      serialisedObjectService.sendOneWay(m -> sendMessage(state, m), object);
    }

    @Override
    public void onRemoveSerialisedObject(ServerMultiplexerState state, SerialisedKey key) {
      removeSerialisedObjectService.sendOneWay(m -> sendMessage(state, m), key);
    }

    /**
     * Send a message.
     *
     * @param state the state to send on
     * @param m the message to send
     */
    private void sendMessage(MultiplexerState state, Message m) {
      // Every send is routed through the client this stream was created for, so one stream never
      // writes to another session.
      client.sendMessage(state, m);
    }
  }
}
