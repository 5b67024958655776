/*
 * Keeps request, response and error counters for each service definition, in one array for inbound
 * traffic and one for outbound, each indexed by service id. A service's counters are published to
 * the metric registry and registered as a management bean only on its first incrementRequests
 * call, through a Once wrapper. That first call also logs a warning if the service is deprecated
 * and a session was supplied. Response and error increments never trigger registration, so they
 * are counted but stay unpublished until a request has been seen.
 */
package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of ServiceMetrics.
 */
@Immutable
public final class ServiceMetricsImpl implements ServiceMetrics<InternalClient> {

    private static final Logger LOG = I18nLogger.getLogger(ServiceMetricsImpl.class);

    private static final String ENTITY_CLASS = "services";

    private static final String JMX_TYPE = "ServiceMetrics";

    private final DiffusionMetricRegistry registry;
    private final ManagementService management;
    /**
     * A slot's index is its position in services.stream(); a slot holds null where that position
     * has no definition.
     */
    private final ServiceCountersImpl[] inboundIdToCounters;
    private final ServiceCountersImpl[] outboundIdToCounters;

    /**
     * Constructor.
     * @param registry the registry to register metrics with
     * @param management the management service
     * @param services service definitions
     */
    public ServiceMetricsImpl(
        DiffusionMetricRegistry registry,
        ManagementService management,
        ServiceDefinitionRegistry services) {
        this.registry = registry;
        this.management = management;
        // Both arrays are built from the same stream order, so a given sid selects the same
        // service in each direction.
        inboundIdToCounters = services.stream()
            .map(sd -> toServiceCounters(sd, Direction.INBOUND))
            .toArray(ServiceCountersImpl[]::new);
        outboundIdToCounters = services.stream()
            .map(sd -> toServiceCounters(sd, Direction.OUTBOUND))
            .toArray(ServiceCountersImpl[]::new);
    }

    @Override
    public ServiceCountersImpl inboundCountersFor(int sid) {
        // A sid past the end throws ArrayIndexOutOfBoundsException, and a sid with no definition
        // returns null.
        return inboundIdToCounters[sid];
    }

    @Override
    public ServiceCountersImpl outboundCountersFor(int sid) {
        return outboundIdToCounters[sid];
    }

    /*
     * Creates the counters for a service definition, or null where the registry has no definition.
     */
    ServiceCountersImpl toServiceCounters(ServiceDefinition<?, ?> sd, Direction direction) {
        // Returning null keeps positions aligned with the registry, so a gap in the registry stays
        // a gap in the array.
        return sd != null ? new ServiceCountersImpl(sd, direction) : null;
    }

    private class ServiceCountersImpl implements ServiceCounters<InternalClient> {

        /**
         * Counters registered as metrics on the first request.
         */
        private final LongAdderMetric requests = new LongAdderMetric();
        private final LongAdderMetric responses = new LongAdderMetric();
        private final LongAdderMetric errors = new LongAdderMetric();
        /**
         * Wraps the registration action so that it runs at most once, even when the first requests
         * arrive on several threads.
         */
        private final Once registerOnce;

        /**
         * Constructor.
         * @param service definition
         * @param direction of service
         */
        ServiceCountersImpl(ServiceDefinition<?, ?> service, Direction direction) {
            // Publishes the three counters under the "services" entity with service and direction
            // dimensions, e.g. service=<name>, direction=in, and registers a bean keyed by the
            // same two pairs.
            registerOnce = new Once(session -> {
                Map<String, LongMetric> metrics = new HashMap<>();
                metrics.put("requests", requests);
                metrics.put("responses", responses);
                metrics.put("errors", errors);
                String serviceName = service.getName();
                String dimensionValue = direction.getDirectionString();
                registry.addLongMetrics(
                    MeasuredEntityName.createMeasuredEntityName(ENTITY_CLASS)
                        .dimension("service", serviceName)
                        .dimension("direction", dimensionValue),
                    metrics);
                management.register(new ServiceMetricsMXBeanImpl(), ServiceMetricsMXBean.class, JMX_TYPE, null,
                    Arrays.asList(
                        Pair.of("direction", dimensionValue),
                        Pair.of("service", serviceName)));
                // A deprecation warning needs a session to describe, so a null session still
                // registers the metrics but logs nothing.
                if (session != null) {
                    service.getDeprecated()
                        .ifPresent(
                            version -> direction.logDeprecatedServiceUsed(serviceName, session, version));
                }
            });
        }

        @Override
        public void incrementRequests(InternalClient session) {
            // Registration runs before the increment, so the metric first appears already holding
            // the first request's count.
            registerOnce.accept(session);
            requests.increment();
        }

        @Override
        public void incrementResponses() {
            responses.increment();
        }

        @Override
        public void incrementErrors() {
            errors.increment();
        }

        /**
         * Reads the live counters on every call, so the bean always shows current totals without
         * copying them.
         */
        private class ServiceMetricsMXBeanImpl implements ServiceMetricsMXBean {

            @Override
            public long getRequests() {
                return requests.longValue();
            }

            @Override
            public long getResponses() {
                return responses.longValue();
            }

            @Override
            public long getErrors() {
                return errors.longValue();
            }
        }
    }

    /**
     * A consumer that passes only its first call on to the given action.
     */
    @ThreadSafe
    private static final class Once implements Consumer<InternalClient> {
        /**
         * Volatile, so once any thread swaps in the no-op, other threads see it and skip the lock
         * entirely.
         */
        @GuardedBy("Writes guarded by initial instance")
        private volatile Consumer<InternalClient> once;

        Once(Consumer<InternalClient> action) {
            // The first caller to take this monitor finds the field still pointing here and
            // replaces it with a no-op. A racing caller either sees the no-op or, once inside the
            // lock, finds the field changed and returns, possibly before the first caller's action
            // has finished.
            once = new Consumer<InternalClient>() {
                @Override
                public void accept(InternalClient c) {
                    synchronized (this) {
                        if (once != this) {
                            return;
                        }
                        once = o -> {};
                    }
                    // Runs outside the synchronized block, so registration and logging do not hold
                    // the monitor.
                    action.accept(c);
                }
            };
        }

        @Override
        public void accept(InternalClient session) {
            once.accept(session);
        }
    }

    /**
     * Pairs the dimension value used in metric and bean names with the message constant used for
     * the deprecation warning.
     */
    enum Direction {
        INBOUND("in", "CMD_SERVICE_DEPRECATED_INBOUND"),
        OUTBOUND("out", "CMD_SERVICE_DEPRECATED_OUTBOUND");

        private final String directionString;
        private final String deprecationMessage;

        Direction(String directionString, String deprecationMessage) {
            this.directionString = directionString;
            this.deprecationMessage = deprecationMessage;
        }

        final String getDirectionString() {
            return directionString;
        }

        void logDeprecatedServiceUsed(String serviceName, InternalClient session, String version) {
            if (LOG.isWarnEnabled()) {
                // The session description is built only when warn logging is on, e.g. "<connection
                // type> <session id> [authenticated principal=<principal>]".
                String sessionDescription = String.format("%s %s [authenticated principal=%s]",
                    session.getConnectionType().getDisplayName(),
                    session.getSessionId(),
                    session.getPrincipal());
                // The direction's message constant is passed to the logger with the service name,
                // session description and deprecated version as its three arguments.
                LOG.warn(deprecationMessage, serviceName, sessionDescription, version);
            }
        }
    }
}
