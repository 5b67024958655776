/*
 * Tests request messaging through the server that `SharedServerTest` provides. A handler session
 * registers on a path, a sender's request is forwarded to it with the session properties asked for
 * at registration, and the handler's response completes the sender's request. `TestClient.request`
 * blocks until its answer arrives, so the sending side runs on another thread through `async`
 * while the test thread reads the forwarded message and responds. The tests also cover a missing
 * handler, a handler whose session closes, sends to one session by id and sends to every session a
 * filter selects.
 */
package com.dortaria.diffusion;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ServiceMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Requests reach the handler registered on a path, one session, or the sessions a filter
 * selects, and their responses come back to the sender.
 */
class MessagingTest extends SharedServerTest {

    /**
     * One string data type serves every request and response here, so payloads are plain UTF-8
     * text turned into bytes and back by `bytes` and `text`.
     */
    private static final DataType<String> STRING = new DataTypesImpl().string();

    @Test
    void aRequestToAPathReachesItsHandlerWithTheSendersPropertiesOrGetsNoHandler() throws Exception {
        try (TestClient handler = TestClient.connect(server.port(0), "admin", "password");
             TestClient sender = TestClient.connect(server.port(0), "admin", "password")) {
            // Registers the handler on `svc/echo` and asks for the `$SessionId` property to be
            // sent with each forwarded request.
            handler.request(CommonServices.TOPIC_CONTROL_REGISTRATION, new ControlRegistrationRequest<>(
                new TopicControlRegistrationParameters(CommonServices.MESSAGING_RECEIVER_CLIENT.getID(),
                    ControlGroup.DEFAULT, "svc/echo", List.of("$SessionId")), new ConversationId(1)));

            // Runs on another thread because the send blocks until the handler responds, and the
            // handler's response is given by this test thread below.
            final Future<MessagingResponse> response = async(() ->
                sender.request(CommonServices.MESSAGING_SEND, new MessagingSendRequest("svc/echo", STRING, bytes("ping"))));
            final ServiceMessage message = (ServiceMessage) handler.nextMessage(10);
            final MessagingClientForwardSendRequest request = TestClient.read(CommonServices.MESSAGING_RECEIVER_CLIENT, message);
            assertEquals("ping", text(request.getRequest()));
            // The forwarded properties hold only the property named at registration, with the
            // sender's session id as its string value.
            assertEquals(Map.of("$SessionId", sender.response().getSessionId().toString()), request.getProperties());
            handler.respond(CommonServices.MESSAGING_RECEIVER_CLIENT, message, new MessagingResponse(STRING, bytes("pong")));
            assertEquals("pong", text(response.get(10, TimeUnit.SECONDS).getResponse()));

            // No handler is registered on `svc/none`, so the send fails with `UNHANDLED_MESSAGE`
            // instead of waiting.
            assertEquals(ErrorReason.UNHANDLED_MESSAGE.getReasonCode(), assertThrows(ErrorReasonException.class,
                () -> sender.request(CommonServices.MESSAGING_SEND, new MessagingSendRequest("svc/none", STRING, bytes("ping"))))
                .getErrorReason().getReasonCode());
        }
    }

    @Test
    void aRequestPendingWhenItsHandlersSessionClosesFailsAsSessionClosed() throws Exception {
        try (TestClient handler = TestClient.connect(server.port(0), "admin", "password");
             TestClient sender = TestClient.connect(server.port(0), "admin", "password")) {
            handler.request(CommonServices.TOPIC_CONTROL_REGISTRATION, new ControlRegistrationRequest<>(
                new TopicControlRegistrationParameters(CommonServices.MESSAGING_RECEIVER_CLIENT.getID(),
                    ControlGroup.DEFAULT, "svc/gone", List.of()), new ConversationId(1)));

            // Once the request has reached the handler, the background thread closes the handler's
            // session, so the request is still pending when its handler goes. The returned future
            // is not needed because the outcome is observed through the sender.
            async(() -> {
                handler.nextMessage(10);
                handler.close();
                return null;
            });
            assertEquals(ErrorReason.SESSION_CLOSED.getReasonCode(), assertThrows(ErrorReasonException.class,
                () -> sender.request(CommonServices.MESSAGING_SEND, new MessagingSendRequest("svc/gone", STRING, bytes("ping"))))
                .getErrorReason().getReasonCode());
        }
    }

    @Test
    void requestsToOneSessionAndToTheSessionsOfAFilterAreAnswered() throws Exception {
        try (TestClient sender = TestClient.connect(server.port(0), "admin", "password");
             TestClient one = TestClient.connect(server.port(0));
             TestClient two = TestClient.connect(server.port(0))) {

            // Sends to one session by its id. The recipient sees the request under
            // `MESSAGING_SEND`, which `answer` reads and responds to.
            final Future<MessagingResponse> response = async(() -> sender.request(CommonServices.MESSAGING_RECEIVER_SERVER,
                new MessagingClientSendRequest(one.response().getSessionId(), "svc/one", STRING, bytes("ping"))));
            answer(one, "svc/one", "pong");
            assertEquals("pong", text(response.get(10, TimeUnit.SECONDS).getResponse()));

            // The filter selects exactly the two plain sessions, so the count returned before any
            // response arrives must be 2.
            final String filter = "$SessionId in ['" + one.response().getSessionId() + "', '" + two.response().getSessionId() + "']";
            assertEquals(2, sender.request(CommonServices.MESSAGING_FILTER_SENDER, new MessagingClientFilterSendRequest(
                new ConversationId(7), filter, "svc/all", STRING, bytes("ping"))).getCount());
            // Each selected session answers separately, and each answer reaches the sender as its
            // own `FILTER_RESPONSE` message carrying conversation id 7.
            answer(one, "svc/all", "one");
            answer(two, "svc/all", "two");
            final FilterResponse first = TestClient.read(CommonServices.FILTER_RESPONSE, (ServiceMessage) sender.nextMessage(10));
            final FilterResponse second = TestClient.read(CommonServices.FILTER_RESPONSE, (ServiceMessage) sender.nextMessage(10));
            assertEquals(new ConversationId(7), first.getConversationId());
            // The two responses may arrive in either order, so their texts are compared as a set.
            assertEquals(Set.of("one", "two"), Set.of(text(first.getResponse().getResponse()), text(second.getResponse().getResponse())));
        }
    }

    /**
     * Fails unless the next message the recipient receives is a request for `path`, then responds
     * to it with `value`.
     */
    private static void answer(TestClient recipient, String path, String value) throws Exception {
        final ServiceMessage message = (ServiceMessage) recipient.nextMessage(10);
        assertEquals(path, TestClient.read(CommonServices.MESSAGING_SEND, message).getPath());
        recipient.respond(CommonServices.MESSAGING_SEND, message, new MessagingResponse(STRING, bytes(value)));
    }

    /**
     * Wraps the callable so a checked exception becomes an `IllegalStateException`, which
     * `supplyAsync` accepts. The work runs on the common fork-join pool, and any failure surfaces
     * from `get` as an `ExecutionException`.
     */
    private static <T> Future<T> async(Callable<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static IBytes bytes(String text) {
        return IBytes.toIBytes(text.getBytes(UTF_8));
    }

    private static String text(IBytes bytes) {
        return new String(bytes.toByteArray(), UTF_8);
    }
}
