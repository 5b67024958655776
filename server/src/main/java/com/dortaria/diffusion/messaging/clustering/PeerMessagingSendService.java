/*
 * Delivers a messaging.send forwarded from a client on another server to a handler registered on
 * this server for the request's path. The pool supplies a load-balancing strategy looked up by the
 * originating session, and the control point uses it to choose a binding for the path. The request
 * is rewrapped with the origin, path, data type, payload and only those session properties the
 * chosen handler asked for. With no binding the result fails with UnhandledMessageException;
 * otherwise the handler's response stage is returned as it is, with debug logging attached when
 * enabled.
 */
package com.dortaria.diffusion.messaging.clustering;

import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Forwards a messaging.send command from a remote client to a handler registered by a client
 * connected to this node.
 * Peer that sent this command should have observed the registration of this client using
 * {@link CommonServices#MESSAGING_RECEIVER_CLIENT}.
 * <b>Thread safety</b>: Thread safe.
 */
public final class PeerMessagingSendService implements Service<PeerMessagingSendRequest, MessagingResponse, Object> {

    private static final I18nLogger LOG = I18nLogger.getLogger(PeerMessagingSendService.class);

    /**
     * Strategies are keyed by session id; each request uses its origin as the key.
     */
    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final ControlRegistry.PathControlPoints<MessagingClientForwardSendRequest, MessagingResponse> messagingSendControlPoint;

    /**
     * Constructor.
     * @param controlLoadBalancerPool the local load balancer pool
     * @param controlRegistry the local control registry
     */
    public PeerMessagingSendService(StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
                                    ControlRegistry controlRegistry) {

        this.controlLoadBalancerPool = controlLoadBalancerPool;
        // The control point is obtained once at construction and reused for every request; it
        // holds the bindings registered under MESSAGING_RECEIVER_CLIENT.
        messagingSendControlPoint = controlRegistry.ensurePathControlPoints(CommonServices.MESSAGING_RECEIVER_CLIENT);
    }

    @Override
    public CompletionStage<MessagingResponse> onRequest(Object session, PeerMessagingSendRequest command) {

        LoadBalancingStrategy<ServiceWiring> loadBalancer =
            controlLoadBalancerPool.get(command.getOrigin(), messagingSendControlPoint);

        ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding =
            messagingSendControlPoint.chooseBinding(loadBalancer, command.getRequest().getPath());

        if (binding == null) {
            // Nothing local is observed to handle this messaging.send forward
            return
                CompletableFuture.failedFuture(
                    new UnhandledMessageException("No handler was available to process a forwarded request")
                );
        }

        ServiceReference<MessagingClientForwardSendRequest, MessagingResponse> controlReference =
            binding.getServiceReference();

        // The binding's attachment is read as the list of property keys the handler requires. It
        // must not be null, since isEmpty is called on it directly.
        @SuppressWarnings("unchecked")
        List<String> requiredProperties = (List<String>) binding.getAttachment();
        // An empty list sends no properties without scanning the origin's map. Otherwise each
        // entry is kept if the predicate accepts it. For example, if key A is a fixed property and
        // B is not, a list of ["*U"] keeps only B, while ["*F", "B"] keeps both. Keys come from a
        // map, so toMap never sees a duplicate.
        Map<String, String> propertyMap =
            requiredProperties.isEmpty() ? Collections.emptyMap() :
                command
                    .getProperties()
                    .entrySet()
                    .stream()
                    .filter(isRequiredProperty(requiredProperties))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        DataType<?> requestDataType = command.getRequest().getDataType();
        IBytes request = command.getRequest().getRequest();
        MessagingClientForwardSendRequest req =
            new MessagingClientForwardSendRequest(
                command.getOrigin(),
                command.getRequest().getPath(),
                requestDataType,
                request,
                propertyMap);
        // No timeout is applied here; the handler's stage is returned directly to the caller.
        CompletionStage<MessagingResponse> result = controlReference.sendCommand(req, UnaryOperator.identity());

        // The listener is attached only when debug is enabled at request time. Because
        // whenComplete returns a separate stage and result itself is returned, logging never
        // changes the outcome seen by the caller.
        if (LOG.isDebugEnabled()) {
            result.whenComplete((response, ex) -> {
                InternalSessionId origin = command.getOrigin();
                if (ex != null) {
                    LOG.debug("Request forwarded from remote client {} failed to be handled by {}", origin, controlReference, ex);
                } else {
                    LOG.debug("Request forwarded from remote client {} handled by {}", origin, controlReference);
                }
            });
        }

        return result;
    }

    /**
     * Builds an OR of three tests: "*F" accepts every fixed session property, "*U" accepts every
     * property that is not fixed, and any listed name accepts that exact key. The two wildcard
     * flags are computed once per request rather than once per entry.
     */
    private static Predicate<Map.Entry<String, String>> isRequiredProperty(List<String> requiredProperties) {
        boolean requiresAllFixed = requiredProperties.contains("*F");
        boolean requiresAllUser = requiredProperties.contains("*U");

        return entry ->
            (requiresAllFixed && PropertyUtils.isFixedSessionProperty(entry.getKey())) ||
            (requiresAllUser && !PropertyUtils.isFixedSessionProperty(entry.getKey())) ||
            requiredProperties.contains(entry.getKey());
    }
}
