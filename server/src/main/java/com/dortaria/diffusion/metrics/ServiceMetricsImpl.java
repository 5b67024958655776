/*
 * Keeps request, response and error counters for each service in each direction, held in two
 * arrays built once from the service definition registry. A counter set is not published until its
 * first request. The first incrementRequests call runs a one-shot action that adds the three
 * counters to the metric registry under "service" and "direction" dimensions and registers a JMX
 * bean that reads the same counters. If that call has a session, the action also warns when the
 * service is deprecated. Counting responses or errors never publishes anything.
 */
package com.dortaria.diffusion.metrics;

import static com.dortaria.diffusion.logs.i18n.I18nLogger.getLogger;
import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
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
 * Implementation of service metrics.
 *
 */
@Immutable
public final class ServiceMetricsImpl implements ServiceMetrics<InternalClient> {
    private static final Logger LOG = getLogger(ServiceMetricsImpl.class);
    private static final String ENTITY_CLASS = "services";
    private static final String JMX_TYPE = "ServiceMetrics";

    private final DiffusionMetricRegistry registry;
    private final ManagementService management;
    /**
     * References to user service counters.
     */
    private final ServiceCountersImpl[] inboundIdToCounters;
    private final ServiceCountersImpl[] outboundIdToCounters;

    /**
     * Construct.
     *
     * @param registry a {@link DiffusionMetricRegistry}.
     * @param management a {@link ManagementService}.
     * @param services a {@link ServiceDefinitionRegistry}.
     */
    public ServiceMetricsImpl(
            DiffusionMetricRegistry registry,
            ManagementService management,
            ServiceDefinitionRegistry services) {
        this.registry = registry;
        this.management = management;

        // Each array has one slot per definition, in the order the registry streams them, and the
        // lookups index it directly by sid. A null definition leaves a null slot.
        this.inboundIdToCounters =
            services.stream()
                .map(sd -> toServiceCounters(sd, Direction.INBOUND))
                .toArray(ServiceCountersImpl[]::new);
        this.outboundIdToCounters =
            services.stream()
                .map(sd -> toServiceCounters(sd, Direction.OUTBOUND))
                .toArray(ServiceCountersImpl[]::new);
    }

    @Override
    public ServiceCountersImpl inboundCountersFor(int sid) {
        // An sid outside the array throws ArrayIndexOutOfBoundsException, and an sid whose
        // definition was null returns null.
        return inboundIdToCounters[sid];
    }

    @Override
    public ServiceCountersImpl outboundCountersFor(int sid) {
        return outboundIdToCounters[sid];
    }

    ServiceCountersImpl toServiceCounters(ServiceDefinition<?, ?> sd, Direction direction) {
        return sd != null ? new ServiceCountersImpl(sd, direction) : null;
    }

    private class ServiceCountersImpl implements ServiceCounters<InternalClient> {
        private final LongAdderMetric requests = new LongAdderMetric();
        private final LongAdderMetric responses = new LongAdderMetric();
        private final LongAdderMetric errors = new LongAdderMetric();

        private final Once registerOnce;

        /**
         * Constructor.
         *
         * @param service to which counters apply
         * @param direction used to distinguish from in/out components
         */
        ServiceCountersImpl(ServiceDefinition<?, ?> service, Direction direction) {
            // Metric registration, MXBean registration and the deprecation check all live in this
            // action, so they run at most once per counter set, whichever thread sends the first
            // request.
            this.registerOnce = new Once(session -> {
                final Map<String, LongMetric> metrics = new HashMap<>();
                metrics.put("requests", requests);
                metrics.put("responses", responses);
                metrics.put("errors", errors);
                final String serviceName = service.getName();
                final String dimensionValue = direction.getDirectionString();
                registry.addLongMetrics(
                    createMeasuredEntityName(ENTITY_CLASS)
                        .dimension("service", serviceName)
                        .dimension("direction", dimensionValue),
                    metrics);

                final ServiceMetricsMXBeanImpl bean = new ServiceMetricsMXBeanImpl();
                management.register(
                    bean,
                    ServiceMetricsMXBean.class,
                    JMX_TYPE,
                    null,
                    Arrays.asList(Pair.of("direction", dimensionValue), Pair.of("service", serviceName))
                );
                // With a null session the counters are still registered, but no deprecation
                // warning is logged and the one-shot action is used up.
                if (session != null) {
                    service.getDeprecated()
                    .ifPresent(version -> direction.logDeprecatedServiceUsed(serviceName, session, version));
                }
            });
        }

        @Override
        public void incrementRequests(InternalClient session) {
            // Registration comes before the increment, so the published request count includes the
            // request that triggered it; later calls reach a no-op consumer.
            registerOnce.accept(session);
            requests.increment();
        }

        @Override
        public void incrementResponses() {
            // Does not trigger registration, so responses counted before any request are kept but
            // stay unpublished until a request arrives.
            responses.increment();
        }

        @Override
        public void incrementErrors() {
            errors.increment();
        }

        /**
         * JMX implementation of service metrics.
         */
        private final class ServiceMetricsMXBeanImpl implements ServiceMetricsMXBean {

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

    @ThreadSafe
    private static final class Once implements Consumer<InternalClient> {
        /**
         * Starts as a self-checking consumer and is swapped for a no-op on first use; volatile
         * lets later callers see the no-op without locking.
         */
        @GuardedBy("this")
        private volatile Consumer<InternalClient> once;

        Once(Consumer<InternalClient> action) {
            this.once = new Consumer<InternalClient>() {
                @Override
                public void accept(InternalClient client) {
                    // Inside the anonymous class, "this" is that consumer, not Once. The lock and
                    // the identity check let exactly one caller swap the field; concurrent callers
                    // see it changed and return at once.
                    synchronized (this) {
                        if (once != this) {
                            return;
                        }
                        once = c -> {};
                    }
                    // Runs outside the lock, so losing callers do not wait and may count before
                    // registration ends. If the action throws, it is not retried because the field
                    // is already the no-op.
                    action.accept(client);
                }
            };
        }

        @Override
        public void accept(InternalClient session) {
            once.accept(session);
        }
    }

    /**
     * The short string becomes the "direction" dimension and JMX key, and the second value is the
     * log message key used for the deprecation warning.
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

        void logDeprecatedServiceUsed(String serviceName, final InternalClient session, String version) {
            // Checking the level first skips building the session description when WARN is
            // disabled.
            if (LOG.isWarnEnabled()) {
                // Produces the connection type's display name, then the session id, then
                // "[authenticated principal=...]" with the session's principal.
                String sessionDescription = String.format(
                    "%s %s [authenticated principal=%s]", session.getConnectionType().getDisplayName(),
                    session.getSessionId(), session.getPrincipal()
                );
                LOG.warn(deprecationMessage, serviceName, sessionDescription, version);
            }
        }
    }
}
