/*
 * Looks up serialisers through ServiceDefinitionImpl and round-trips values through them. One test
 * builds a small context to show which serialiser a definition picks when several could serve a
 * type, and that it gives null when none can. The others take serialisers from the full context
 * that AllSerialisersProvider builds and check that each value reads back as written, with no
 * bytes left over. Several values are compared through toString or field by field.
 */
package com.dortaria.diffusion.command.serialisers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream.EventType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchQuerySerialiser;
import com.dortaria.diffusion.command.services.definition.ServiceDefinitionImpl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How service definitions find the serialisers of their value types, and values written and read
 * back through the server's serialisation context.
 */
class CommandSerialisersTest {

    /**
     * Built once and shared by the tests that use the full set of serialisers.
     */
    private static final SerialisationContext CONTEXT = new AllSerialisersProvider().provide();

    /**
     * Writes value to memory and reads it back with the same serialiser; the zero bytes available
     * check fails a reader that stops before the end of what the writer produced.
     */
    private static <T> T roundTrip(Serialiser<T> serialiser, T value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        final T result = serialiser.read(in);
        assertEquals(0, in.available(), "unread bytes");
        return result;
    }

    /**
     * A serialiser of a value type that has a marked one, ahead of it in the context; never used.
     */
    public static final class UnmarkedFetchQuerySerialiser extends AbstractSerialiser<FetchQuery> {
        /**
         * Fails loudly if ever called, so a lookup that picked this serialiser would also break
         * any round trip through it.
         */
        @Override
        public void write(OutputStream out, FetchQuery value) {
            throw new AssertionError("unmarked serialiser chosen");
        }

        @Override
        protected FetchQuery readUnchecked(InputStream in) {
            throw new AssertionError("unmarked serialiser chosen");
        }
    }

    @Test
    void definitionFindsMarkedSerialiserFirstThenByTypeArgumentThenCommonOnes() {
        // The unmarked FetchQuery serialiser is added before the marked one, so picking the marked
        // one cannot come from order alone; nothing here serialises FilterResponse.
        final SerialisationContext context = new PicoSerialisationContextBuilder()
            .add(UnmarkedFetchQuerySerialiser.class).add(FetchQuerySerialiser.class).add(UpdateStreamIdSerialiser.class)
            .add(IntegerSerialiser.class).build();
        final ServiceDefinitionImpl<FetchQuery, UpdateStreamId> fetch =
            new ServiceDefinitionImpl<>(1, "F", null, FetchQuery.class, UpdateStreamId.class);
        final ServiceDefinitionImpl<FilterResponse, Integer> other =
            new ServiceDefinitionImpl<>(2, "O", null, FilterResponse.class, Integer.class);

        // Request and response each take the serialiser for their own value type.
        assertInstanceOf(FetchQuerySerialiser.class, fetch.requestSerialiserFor(context, ClientType.JAVA, 30));
        assertInstanceOf(UpdateStreamIdSerialiser.class, fetch.responseSerialiserFor(context, ClientType.JAVA, 30));
        // No serialiser in the context matches FilterResponse, so the lookup gives null rather
        // than failing.
        assertNull(other.requestSerialiserFor(context, ClientType.JAVA, 30));
        // Integer is matched by the common IntegerSerialiser.
        assertInstanceOf(IntegerSerialiser.class, other.responseSerialiserFor(context, ClientType.JAVA, 30));
    }

    @Test
    void fetchQueryThroughTheSerialiserItsDefinitionFinds() throws IOException {
        // Obtained from a definition rather than directly, so the round trip also covers the
        // lookup in the full context.
        final Serialiser<FetchQuery> serialiser = new ServiceDefinitionImpl<FetchQuery, FetchQueryResult>(
            20, "FETCH_QUERY", null, FetchQuery.class, FetchQueryResult.class)
            .requestSerialiserFor(CONTEXT, ClientType.JAVA, 30);
        // Sets a topic selector, a range with one limit, two topic types, mixed flags and a
        // negative number, so every field has a value to carry.
        final FetchQuery query = new FetchQuery("?a/.*", new FetchRange(new FetchRange.Limit("a/b", true), null),
            EnumSet.of(TopicType.JSON, TopicType.STRING), true, false, true, false, -5, 1000, 2, 3);
        assertEquals(query.toString(), roundTrip(serialiser, query).toString());
        // An unbounded range and an empty topic type set with the flags inverted must also
        // survive; the range is checked against the UNBOUNDED constant.
        assertEquals(FetchRange.UNBOUNDED, roundTrip(serialiser, new FetchQuery(
            ">x", FetchRange.UNBOUNDED, EnumSet.noneOf(TopicType.class), false, true, false, true, 1, 0, 0, 0))
            .getRange());
    }

    @Test
    void sessionPropertiesEventBatchKeepsEachKindOfEvent() throws IOException {
        // One two-part session id, used as the subject of every event.
        final SessionIdImpl session = new SessionIdImpl(3, 4);
        // One event of each kind, open, update and close, each with its own extra details.
        final SessionPropertiesEventBatch batch = new SessionPropertiesEventBatch(List.of(
            SessionPropertiesEvent.createOpenEvent(session, Map.of("$Principal", "p")),
            SessionPropertiesEvent.createUpdateEvent(
                session, EventType.FAILED_OVER, Map.of("a", "1"), Map.of("a", "2")),
            SessionPropertiesEvent.createCloseEvent(session, CloseReason.CLOSED_BY_CONTROLLER, Map.of("b", ""))));
        // The conversation id set as context must come back with the batch.
        batch.setContext(new ConversationId(42));

        final SessionPropertiesEventBatch read =
            roundTrip(CONTEXT.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class), batch);
        assertEquals(new ConversationId(42), read.getContext());
        assertEquals(batch.getEvents().toString(), read.getEvents().toString());
        // The session id is checked directly as well as through the events' text.
        assertEquals(session, read.getEvents().get(0).sessionId());
    }

    @Test
    void filterResponseCarriesEitherAResponseOrAnErrorReason() throws IOException {
        final FilterResponseSerialiser serialiser = CONTEXT.getInstance(FilterResponseSerialiser.class);
        final SessionIdImpl session = new SessionIdImpl(5, 6);
        // A response answered with a string data type and three bytes keeps conversation, session,
        // type and bytes, and has no error reason.
        final FilterResponse answered = roundTrip(serialiser, new FilterResponse(new ConversationId(7), session,
            new MessagingResponse(new DataTypesImpl().string(), IBytes.toIBytes(new byte[] {1, 2, 3}))));
        assertEquals(new ConversationId(7), answered.getConversationId());
        assertEquals(session, answered.getSessionId());
        assertEquals(new DataTypesImpl().string().getTypeName(), answered.getResponse().getDataType().getTypeName());
        assertArrayEquals(new byte[] {1, 2, 3}, answered.getResponse().getResponse().toByteArray());
        assertNull(answered.getErrorReason());

        // A failed response keeps only its error reason, compared by code and description.
        final FilterResponse failed =
            roundTrip(serialiser, new FilterResponse(new ConversationId(8), session, ErrorReason.ACCESS_DENIED));
        assertNull(failed.getResponse());
        assertEquals(List.of(ErrorReason.ACCESS_DENIED.getReasonCode(), ErrorReason.ACCESS_DENIED.getDescription()),
            List.of(failed.getErrorReason().getReasonCode(), failed.getErrorReason().getDescription()));
    }
}
