/*
 * Wraps a local metric alert service so that alert changes are replicated across the cluster. Set
 * and remove go through Partition0ServiceRouter along with a lambda that does the work locally.
 * The local path checks the alert with the delegate, writes the serialised alert or its removal
 * key to the replication logger, applies the change to the delegate and broadcasts it to the
 * multiplexer. List calls read the delegate directly. recoverFromCluster brings the local alerts
 * in line with a list supplied by the cluster.
 */
package com.dortaria.diffusion.statistics.alerts;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.service.MetricAlertFileStore;
import com.dortaria.diffusion.service.MetricAlertServicesImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A replication wrapper around the {@link MetricAlertServicesImpl}.
 */
public class ReplicationMetricAlertServicesImpl extends AbstractReplaceableReplicationServices<MetricAlertServicesImpl,
        InternalMetricAlert> implements ReplicationMetricAlertServices {
    /**
     * Constructor.
     *
     * @param serialiser the serialiser for alert models
     * @param fileStore the file store for alert models
     * @param partitionServiceRouter the partition service router
     * @param multiplexerManager the multiplexer manager
     * @param replicationLogger the replication logger
     * @param topicServices the topic services
     * @param topicRemovalPolicyServices the removal policy services
     * @param parser the parser to validate the alerts
     */
    public ReplicationMetricAlertServicesImpl(
            MetricAlertPersistenceSerialiser serialiser,
            MetricAlertFileStore fileStore,
            Partition0ServiceRouter partitionServiceRouter,
            MultiplexerManager multiplexerManager,
            SerialisedObjectReplicationLogger replicationLogger,
            TopicServices topicServices,
            TopicRemovalPolicyServices topicRemovalPolicyServices,
            MetricAlertParser parser) {
        // Builds the delegate from the parser and topic services and passes the same file store to
        // both the delegate and the superclass.
        this(
            new MetricAlertServicesImpl(
                parser,
                topicServices,
                topicRemovalPolicyServices,
                fileStore),
            serialiser,
            fileStore,
            partitionServiceRouter,
            multiplexerManager,
            replicationLogger);
    }

    /**
     * Constructor.
     *
     * @param delegate the delegate services
     * @param serialiser the serialiser for alert models
     * @param fileStore the serialised object store into which models are
     * written
     * @param partitionServiceRouter the routing control for replication services
     * @param multiplexerManager the multiplexer manager
     * @param replicationLogger the interface used by services to log updates
     * to the replication PS store
     */
    public ReplicationMetricAlertServicesImpl(
            MetricAlertServicesImpl delegate,
            MetricAlertPersistenceSerialiser serialiser,
            MetricAlertFileStore fileStore,
            Partition0ServiceRouter partitionServiceRouter,
            MultiplexerManager multiplexerManager,
            SerialisedObjectReplicationLogger replicationLogger) {
        // Only METRIC_ALERT keys are handled by this service.
        super(
            delegate,
            fileStore,
            serialiser,
            partitionServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.METRIC_ALERT));
    }

    @Override
    public CompletionStage<SetMetricAlertResult> setMetricAlert(
            SessionDescription session,
            String name,
            String specification) {

        // Passes the SET_METRIC_ALERT definition and a request holding name and specification,
        // plus a lambda that does the work locally.
        return getPartition0ServiceRouter().callOrRoute(
            session,
            CommonServices.SET_METRIC_ALERT,
            new SetMetricAlertRequest(name, specification),
            () -> setMetricAlertLocal(session, name, specification));
    }

    private CompletableFuture<SetMetricAlertResult> setMetricAlertLocal(
            SessionDescription session,
            String name,
            String specification) throws NotPartitionOwnerException {
        // Validation runs first, so an invalid specification leaves the log, the delegate and the
        // multiplexer untouched.
        final MetricAlertModel model;
        try {
            model = getDelegate().validateMetricAlert(
                session,
                name,
                specification);
        }
        catch (ParserException e) {
            // Parser errors are returned as a normal completed result carrying the error list, not
            // as a failed future.
            return CompletableFuture.completedFuture(new SetMetricAlertResult(e.getErrors()));
        }

        // Log serialised alert
        final SerialisedObject serialised = getSerializer().serialise(model.getAlert());
        // The same serialised object is logged here and broadcast below, so the replication log
        // and the multiplexer receive identical data.
        getReplicationLogger().logSerialisedObject(serialised);

        // Now set the alert with the metric alert service
        getDelegate().setLocal(name, model);

        // Send the alert to the multiplexer
        getMultiplexerManager().broadcast(
            (state) -> state.serialisedObject(serialised));

        // An empty error list signals success to the caller.
        return CompletableFuture.completedFuture(new SetMetricAlertResult(Collections.emptyList()));
    }

    @Override
    public CompletionStage<Void> removeMetricAlert(
            SessionDescription session,
            String name) {

        return getPartition0ServiceRouter().callOrRoute(
            session,
            CommonServices.REMOVE_METRIC_ALERT,
            name,
            () -> removeMetricAlertLocal(name));
    }

    private CompletableFuture<Void> removeMetricAlertLocal(
            String name) throws NotPartitionOwnerException {
        // Removing an unknown name completes normally without logging or broadcasting anything.
        if (!getDelegate().hasMetricAlert(name)) {
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // One key, built from type and name, is used for both the replication log removal and the
        // multiplexer broadcast.
        final SerialisedKey key = new SerialisedKey(SerialisedKey.Type.METRIC_ALERT, name);
        getReplicationLogger().removeSerialisedObject(key);
        getDelegate().removeLocal(name);
        getMultiplexerManager().broadcast((state) -> state.removeSerialisedObject(key));

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<ListMetricAlertsResult> listMetricAlerts() {
        // Reads are not routed; they are answered from this node's delegate.
        return getDelegate().listMetricAlerts();
    }

    @Override
    public List<MetricAlertModel> getMetricAlertModels() {
        return getDelegate().getMetricAlertModels();
    }

    @Override
    public void recoverFromCluster(
            final List<SerialisedObject> clusterMetricAlerts) throws NotPartitionOwnerException {

        // Entries are removed from this list below, so the delegate must return a modifiable list.
        final List<String> currentModelNames = getDelegate().getAlertModelNames();

        clusterMetricAlerts.forEach(serialisedAlert -> {
            try {
                // Each alert that deserialises replaces the local alert of the same name, and its
                // name is dropped from the set of leftovers.
                final InternalMetricAlert alert =
                        getSerializer().deserialise(serialisedAlert);
                getDelegate().replaceLocal(alert);
                currentModelNames.remove(alert.getName());

                // Add the serialised alert to the multiplexer
                getMultiplexerManager().broadcast(
                    state -> state.serialisedObject(serialisedAlert));
            }
            catch (SerialisedObjectException ex) {
                // A failed alert is logged and skipped; its name stays in currentModelNames, so a
                // local alert with that name is removed at the end.
                logError(serialisedAlert.getKey(), ex);
            }
        });

        // Removes local alerts absent from the cluster list, e.g. local [a, b] and cluster [a, c]
        // replaces a, adds c and removes b; these removals are neither logged nor broadcast.
        currentModelNames.forEach(getDelegate()::removeLocal);
    }
}
