package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Service for maintaining a list of metric alert definitions.
 */
@ThreadSafe
public final class MetricAlertServicesImpl implements MetricAlertServices, ReplaceableReplicableServices<InternalMetricAlert> {

    private static final Logger LOG = I18nLogger.getLogger(MetricAlertServicesImpl.class);

    /**
     * The permissions required to add a topic.
     */
    private static final ImmutableEnumSet<PathPermission> REQUIRED_PERMISSIONS = ImmutableEnumSet.of(
        PathPermission.MODIFY_TOPIC,
        PathPermission.UPDATE_TOPIC);

    /**
     * Mapping from metric alert names to metric alert models.
     * Ordered so that list command stably retrieves results.
     */
    @GuardedBy("this")
    private final Map<String, MetricAlertModel> alertModels = new LinkedHashMap<>();

    private final MetricAlertParser parser;
    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final MetricAlertFileStore fileStore;

    /**
     * Constructor.
     *
     * @param parser                      the metric alert parser
     * @param topicServices               the topic services
     * @param topicRemovalPolicyServices  the topic removal policy services
     * @param fileStore                   local serialisation store of the model data.
     */
    public MetricAlertServicesImpl(
        MetricAlertParser parser,
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        MetricAlertFileStore fileStore) {

        this.parser = parser;
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.fileStore = fileStore;
    }

    @Override
    public synchronized CompletionStage<SetMetricAlertResult> setMetricAlert(
        SessionDescription session,
        String name,
        String specification) {

        final MetricAlertModel model;
        try {
            // Validation runs under this object's lock, so parsing and permission checks are
            // serialised with every other change to the alerts.
            model = validateMetricAlert(session, name, specification);
        }
        catch (ParserException e) {
            // Parse failures come back as a result carrying the errors, including removal-policy
            // rejections converted to ParserException. An AccessDeniedException from validation
            // propagates to the caller instead.
            return CompletableFuture.completedFuture(new SetMetricAlertResult(e.getErrors()));
        }

        // Reusing a name replaces the model but keeps its original list position, as LinkedHashMap
        // does on re-insert.
        setLocal(name, model);

        return CompletableFuture.completedFuture(new SetMetricAlertResult(Collections.emptyList()));
    }

    @Override
    public synchronized CompletableFuture<ListMetricAlertsResult> listMetricAlerts() {
        final List<InternalMetricAlert> alerts = alertModels.values()
            .stream()
            .map(MetricAlertModel::getAlert)
            .collect(Collectors.toList());
        final ListMetricAlertsResult result = new ListMetricAlertsResult(alerts);
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public synchronized CompletionStage<Void> removeMetricAlert(
        SessionDescription session,
        String name) {
        removeLocal(name);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public synchronized List<MetricAlertModel> getMetricAlertModels() {
        // Returns a copy, so the manager can iterate while alerts change.
        return new ArrayList<>(alertModels.values());
    }

    /**
     * Return the names of the alerts.
     * @return the names of the alerts
     */
    public synchronized List<String> getAlertModelNames() {
        return new ArrayList<>(alertModels.keySet());
    }

    public synchronized void setLocal(String name, MetricAlertModel model) {
        alertModels.put(name, model);
        // The map and the file store are updated together under the lock. The store receives the
        // alert definition, not the parsed model.
        fileStore.add(model.getAlert());
    }

    @Override
    public synchronized void removeLocal(String name) {
        alertModels.remove(name);
        // Removing a name that is absent leaves the map unchanged.
        fileStore.remove(name);
    }

    @Override
    public synchronized void replaceLocal(InternalMetricAlert alert) {

        // The file store is written only when the definition is new or differs, so replaying an
        // identical alert causes no store writes. The alert is re-parsed in every case.
        alertModels.compute(alert.getName(), (k, v) -> {
            // Maintain consistency between this and the last restart.

            if (v != null) {
                if (!v.getAlert().equals(alert)) {
                    // different alert defn to that already present so remove the old one from the store
                    // and add the new one.
                    fileStore.remove(k);
                    fileStore.add(alert);
                }
            }
            else {
                fileStore.add(alert);
            }

            // The file store is "just" a reflection of the local state but state has to be reconstructed from it.
            // Since the alert should be one already seen on this server, the value of the compute should be
            // valid.
            try {
                return parser.parse(alert);
            }
            catch (ParserException e) {
                // Wrapping as unchecked lets the error leave compute, which then leaves the
                // existing mapping unchanged.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * Restore the contents of the file store.
     */
    @Override
    public synchronized void start() {
        // Entries that fail to parse are logged and left out of the map.
        fileStore.restore(metricAlert -> {
            try {
                final MetricAlertModel model = parser.parse(metricAlert);
                alertModels.put(metricAlert.getName(), model);
            }
            catch (ParserException e) {
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", metricAlert, e);
            }
        });
    }

    /**
     * Checks there is an alert present for {@code name}.
     * @param name the alert name
     * @return {@code true} if there is, otherwise {@code false}
     */
    public synchronized boolean hasMetricAlert(String name) {
        return alertModels.containsKey(name);
    }

    /**
     * Checks there is an alert with the name {@code name} and which has the specification {@code specification}.
     * @param name the alert name
     * @param specification the alert specification
     * @return {@code true} if there is, otherwise {@code false}
     */
    public synchronized boolean hasMetricAlert(String name, String specification) {
        // specification must be non-null, or equals cannot be called on it.
        return alertModels.containsKey(name) &&
               specification.equals(alertModels.get(name)
                                        .getAlert()
                                        .getSpecification());
    }

    /**
     * Checks to see if the {@code name} and {@code specification} defines a valid alert.
     * @param session the creating session
     * @param name the alert name
     * @param specification the alert specification
     * @return the validated model
     * @throws ParserException if the parser encountered any errors
     */
    public MetricAlertModel validateMetricAlert(
        SessionDescription session,
        String name,
        String specification) throws ParserException {

        final AuthenticatedPrincipal principal = new AuthenticatedPrincipalImpl(
            session.getPrincipal(),
            session.getAssignedRoles());

        // The principal built from the session is stored in the alert. The manager later uses it
        // when it creates topics.
        final MetricAlertModel model = parser.parse(new MetricAlertImpl(name, specification, principal));

        // Removal-policy rejections are reported as parse errors, so callers see a single error
        // shape.
        try {
            // Check topic removal policy
            topicRemovalPolicyServices
                .prepareSpecification(model.getPathWithoutValue(), model.getSpecification(), session.getSessionId());
        }
        catch (TopicAddSpecificationException e) {
            throw new ParserException(e.getMessage());
        }

        // Only statically known paths can be checked here. Paths that depend on the sample value
        // are checked each time an alert topic is created.
        if (model.isPathStaticallyKnown() &&
            !topicServices.isOwnerOrHasPermissions(principal,
                model.getPathWithoutValue(),
                REQUIRED_PERMISSIONS)) {
            throw new AccessDeniedException();
        }

        return model;
    }

}
