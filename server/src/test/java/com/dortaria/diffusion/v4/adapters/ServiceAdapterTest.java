/*
 * Drives ServiceAdapter with a single serialised request from a proxy cluster peer session and
 * captures every message the adapter sends back. The request helper registers one service
 * definition under id 0 that takes a String and answers an Integer. It asserts that exactly one
 * reply comes back on conversation 11. The tests cover a plain response followed by its after
 * action, and a response that cannot be serialised. They also cover failures reported through a
 * command service callback, a service that throws, and an unknown service id.
 */
package com.dortaria.diffusion.v4.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionServiceContext;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.serialisers.AllSerialisersProvider;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistryImpl;
import com.dortaria.diffusion.command.services.definition.ServiceDefinitionImpl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

/**
 * Requests from a cluster peer reaching services through the adapter, and the answers sent back.
 */
class ServiceAdapterTest {

    private static final SerialisationContext SERIALISERS = new AllSerialisersProvider().provide();

    /**
     * In this dynamic proxy only getProtocolVersion answers, returning the current version. Every
     * other method call returns null.
     */
    private final ClusterPeerSession session = (ClusterPeerSession) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ClusterPeerSession.class},
        (p, m, a) -> "getProtocolVersion".equals(m.getName()) ? ProtocolVersion.CURRENT_VERSION : null);

    /**
     * Collects the messages the adapter passes to the sender lambda; the list is cleared at the
     * start of each request.
     */
    private final List<ServiceMessage> sent = new ArrayList<>();

    /**
     * Each after action records how many messages had been sent when it ran, which shows whether
     * it ran before or after the reply.
     */
    private final List<Integer> afterActions = new ArrayList<>();

    /**
     * Sends a request to a service (only service 0 exists) and returns the one message sent back.
     */
    private ServiceMessage request(int serviceId, String request, Service<String, Integer, Object> service)
        throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        SERIALISERS.getInstance(StringSerialiser.class).write(body, request);
        sent.clear();
        // The service lookup returns the given service only for id 0 and null for any other id.
        // The registry holds only definition 0, named LENGTH.
        new ServiceAdapter<ClusterPeerSession>(
            id -> id == 0 ? service : null,
            new ServiceDefinitionRegistryImpl(new ServiceDefinition<?, ?>[] {
                new ServiceDefinitionImpl<>(0, "LENGTH", null, String.class, Integer.class)}),
            SERIALISERS,
            new ClusterPeerSessionServiceContext())
            .handleServiceMessage(session, m -> sent.add((ServiceMessage) m), ServiceMessage.create(
                ServiceMessage.Type.REQUEST, serviceId, new ConversationId(11), IBytes.toIBytes(body.toByteArray()),
                MessagePriority.DEFAULT));
        assertEquals(1, sent.size());
        assertEquals(new ConversationId(11), sent.get(0).getConversationId());
        return sent.get(0);
    }

    /**
     * Builds a service that returns a future already completed with the given response. Its after
     * action logs the value of sent.size() at the moment it runs.
     */
    private Service<String, Integer, Object> answering(Integer response) {
        return (s, request) -> {
            final AfterActionCompletableFuture<Integer> result =
                new AfterActionCompletableFuture<>(() -> afterActions.add(sent.size()));
            result.complete(response);
            return result;
        };
    }

    private void assertError(ServiceMessage message, ErrorReason reason, String description) throws Exception {
        assertEquals(ServiceMessage.Type.ERROR, message.getType());
        // readError rebuilds the exception from the error message, and reasons are compared by
        // reason code.
        final ErrorReasonException e = ServiceAdapter.readError(message);
        assertEquals(reason.getReasonCode(), e.getErrorReason().getReasonCode());
        assertEquals(description, e.getMessage());
    }

    @Test
    void responseIsSentThenTheAfterActionRuns() throws Exception {
        final ServiceMessage response = request(0, "hello", answering(5));
        assertEquals(List.of(ServiceMessage.Type.RESPONSE, 0), List.of(response.getType(), response.getServiceId()));
        assertEquals(5, SERIALISERS.getInstance(IntegerSerialiser.class).read(response.getBody().asInputStream()));
        // [1] means the after action ran exactly once, after the single response was already in
        // sent.
        assertEquals(List.of(1), afterActions);
    }

    @Test
    void responseThatCannotBeWrittenIsAnErrorAndSkipsTheAfterAction() throws Exception {
        // A null Integer cannot be written as the response body, so the reply is an error with
        // COMMUNICATION_FAILURE, and the after action never runs.
        assertEquals(ErrorReason.COMMUNICATION_FAILURE.getReasonCode(),
            ServiceAdapter.readError(request(0, "x", answering(null))).getErrorReason().getReasonCode());
        assertEquals(List.of(), afterActions);
    }

    @Test
    void failureOfACommandServiceIsSentWithItsReason() throws Exception {
        // The reason and description given to callback.fail reach the client unchanged.
        assertError(request(0, "a/b", (CommandService<String, Integer, Object>) (s, request, callback) ->
            callback.fail(ErrorReasonException.MISSING_TOPIC, "no topic " + request)),
            ErrorReasonException.MISSING_TOPIC, "no topic a/b");

        final CompletableFuture<Integer> failed =
            CompletableFuture.failedFuture(new CompletionException(new NoSuchSessionException("gone")));
        assertError(request(0, "x", (CommandService<String, Integer, Object>) (s, request, callback) ->
            callback.bind(failed)), ErrorReason.NO_SUCH_SESSION, "gone");
    }

    @Test
    void requestThatCannotRunIsAnsweredWithError() throws Exception {
        assertError(request(0, "x", (s, request) -> {
            // An exception thrown directly by the service, before any future exists, is still
            // turned into an error reply.
            throw new AccessDeniedException("denied");
        }), ErrorReason.ACCESS_DENIED, "denied");
        // The lookup finds nothing for id 1, so the adapter replies with an error whose
        // description names the id.
        assertError(request(1, "x", answering(1)), ErrorReason.COMMUNICATION_FAILURE, "Service 1 is not supported");
    }
}
