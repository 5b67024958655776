/*
 * Serves the current server-wide metrics to permitted sessions; the typed onRequest ignores the
 * command and responds with what ServerMetricsSupplier produces. That supplier keeps a snapshot
 * builder in an AtomicReference. When a metric is added or removed for an entity with no dimension
 * labels, a lazy rebuild step is swapped in, and the next get reads the registry, installs a fresh
 * builder and returns its result. The builder holds LongMetric objects, so each response reads
 * current values while the set of metrics stays fixed until the next invalidation.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Command service that responds with the current {@link ServerMetrics}.
 */
@Immutable
public final class GetServerMetricsService implements CommandService {

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final ServerMetricsSupplier serverMetricsSupplier;

    /**
     * Constructor.
     *
     * @param serverMetricsSupplier the supplier of {@link ServerMetrics}.
     */
    public GetServerMetricsService(ServerMetricsSupplier serverMetricsSupplier) {
        this.serverMetricsSupplier = serverMetricsSupplier;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        ClientSession clientSession,
        Void unused,
        ServiceCallback<ServerMetrics> callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The command carries no data, so the response depends only on the supplier's state at
        // call time.
        callback.respond(serverMetricsSupplier.get());
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public void onRequest(Object session, Object command, CommandService.ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        onRequest((ClientSession) session, (Void) command, callback);
    }

    /**
     * Produces {@link ServerMetrics} reflecting the metrics registered using {@link DiffusionMetricRegistry}.
     * <p>
     * Listens for metrics being added or removed to keep itself up to date.
     */
    @ThreadSafe
    public static final class ServerMetricsSupplier
        implements DiffusionMetricRegistry.Listener, Supplier<ServerMetrics> {

        private final DiffusionMetricRegistry metricRegistry;
        /**
         * Holds either a pending rebuild (this::rebuildServerMetrics) or a built supplier; the
         * constructor invalidates it, so it is never null when get runs.
         */
        private final AtomicReference<Supplier<ServerMetrics>> delegate = new AtomicReference<>();

        /**
         * Constructor.
         *
         * @param metricRegistry the source of metrics
         */
        public ServerMetricsSupplier(DiffusionMetricRegistry metricRegistry) {
            this.metricRegistry = metricRegistry;
            invalidateDelegate();
        }

        @Override
        public void onLongMetricsAdded(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            DiffusionMetricRegistry.RegistrationOptions registrationOptions) {
            if (isServerMetric(entity)) {
                invalidateDelegate();
            }
        }

        @Override
        public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics) {
            if (isServerMetric(entity)) {
                invalidateDelegate();
            }
        }

        @Override
        public ServerMetrics get() {
            // Calls whichever supplier is current: a pending rebuild builds and installs a new
            // one, while a built one just reads live metric values.
            return delegate.get().get();
        }

        private void invalidateDelegate() {
            // Each call creates a new method reference, so a rebuild already in progress sees a
            // changed reference and its compareAndSet fails, forcing it to reread the registry.
            delegate.set(this::rebuildServerMetrics);
        }

        private ServerMetrics rebuildServerMetrics() {
            Supplier<ServerMetrics> old;
            Supplier<ServerMetrics> next;
            do {
                old = delegate.get();
                next = createSupplier(metricRegistry.getRegisteredMetrics());
            } while (!delegate.compareAndSet(old, next));
            return next.get();
        }

        private static Supplier<ServerMetrics> createSupplier(
            Map<MeasuredEntityName, Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>> map) {
            final List<Pair<String, List<String>>> entities = new ArrayList<>();
            final List<Supplier<long[]>> valueSuppliers = new ArrayList<>();
            map.forEach((entity, v) -> {
                if (isServerMetric(entity)) {
                    final Map<String, LongMetric> metricNameToMetric = v.getSecond();
                    final List<String> names = new ArrayList<>(metricNameToMetric.size());
                    final List<LongMetric> values = new ArrayList<>(metricNameToMetric.size());
                    metricNameToMetric
                        .entrySet()
                        .stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .forEach(e -> {
                            names.add(e.getKey());
                            values.add(e.getValue());
                        });
                    // The entity entry and its value supplier are appended together, so index i of
                    // both lists refers to the same entity.
                    entities.add(Pair.of(entity.getEntityClass(), names));
                    // Reads longValue on every call, so each ServerMetrics gets fresh values.
                    valueSuppliers.add(() -> values.stream().mapToLong(LongMetric::longValue).toArray());
                }
            });

            return () -> new ServerMetrics(
                    entities,
                    valueSuppliers.stream().map(Supplier::get).collect(Collectors.toList()));
        }

        private static boolean isServerMetric(MeasuredEntityName entity) {
            // An entity counts as server-wide when it has no dimension labels.
            return entity.getDimensionLabels().isEmpty();
        }
    }
}
