/*
 * Encodes a batch of session events for a session event listener: first the listener's
 * conversation id, then the events as a collection, each written by
 * SessionPropertiesEventSerialiser. On read, the events are decoded into a list in the order they
 * were written. The conversation id is then set on the new batch as its context. The conversation
 * id goes once for the whole batch, so one listener conversation is carried for all of its events.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionPropertiesEventBatch} from protocol 16: the listener's
 * conversation, then the events, each as {@link SessionPropertiesEventSerialiser} writes it
 * without its context.
 */
@Immutable
@CommandSerialiser(spec = "session-properties-event-batch", valueType = SessionPropertiesEventBatch.class)
public final class Protocol16SessionPropertiesEventBatchSerialiser
    extends AbstractSerialiser<SessionPropertiesEventBatch> {

    /**
     * Writes and reads the conversation id at the head of the batch.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    /**
     * Writes and reads each event within the collection.
     */
    private final SessionPropertiesEventSerialiser eventSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser of the conversation
     * @param eventSerialiser the serialiser of the events
     */
    public Protocol16SessionPropertiesEventBatchSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        SessionPropertiesEventSerialiser eventSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.eventSerialiser = eventSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionPropertiesEventBatch value) throws IOException {
        conversationIdSerialiser.write(out, value.getContext());
        // writeCollection passes each event of the batch's list to writeEvent.
        EncodedDataCodec.writeCollection(out, eventSerialiser::writeEvent, value.getEvents());
    }

    @Override
    protected SessionPropertiesEventBatch readUnchecked(InputStream in) throws IOException {
        final ConversationId context = conversationIdSerialiser.read(in);
        // readList calls readEvent once for each encoded event, giving the events in the order
        // they were written.
        final List<SessionPropertiesEvent> events = EncodedDataCodec.readList(in, eventSerialiser::readEvent);
        // The constructor takes only the events, so the context that was read first is set on the
        // batch after it is built.
        final SessionPropertiesEventBatch batch = new SessionPropertiesEventBatch(events);
        batch.setContext(context);
        return batch;
    }
}
