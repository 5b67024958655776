package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * A parsed metric alert: the metric and server it watches, the condition
 * under which it alerts, the condition that ends a disablement, and the topic
 * to which alerts are added.
 */
@Immutable
public final class MetricAlertModel {


    private final InternalMetricAlert alert;
    private final long alertId;
    private final String metricName;
    private final String serverName;
    private final List<String> pathParts;
    private final TopicSpecification specification;
    private final Predicate<Metrics.MetricSample> where;
    private final Predicate<Metrics.MetricSample> disableUntil;

    /**
     * Constructor.
     *
     * @param alert the alert
     * @param alertId the identifier of this model, unique in the server
     * @param metricName the name of the metric samples the alert watches
     * @param serverName the server the alert watches, or null for every server
     * @param pathParts the topic path: literal text alternating with JSON
     *        pointers into the alert value
     * @param specification the specification of the alert topics
     * @param where the condition under which samples alert, or null for all
     * @param disableUntil the condition that ends a disablement, or null if
     *        alerts are never disabled
     */
    MetricAlertModel(
        InternalMetricAlert alert,
        long alertId,
        String metricName,
        String serverName,
        List<String> pathParts,
        TopicSpecification specification,
        Predicate<Metrics.MetricSample> where,
        Predicate<Metrics.MetricSample> disableUntil) {
        this.alert = alert;
        this.alertId = alertId;
        this.metricName = metricName;
        this.serverName = serverName;
        this.pathParts = List.copyOf(pathParts);
        this.specification = specification;
        this.where = where;
        this.disableUntil = disableUntil;
    }

    /**
     * @return the alert
     */
    public InternalMetricAlert getAlert() {
        return alert;
    }

    /**
     * @return the identifier of this model, unique in the server
     */
    public long getAlertId() {
        return alertId;
    }

    /**
     * @return the name of the metric samples the alert watches
     */
    public String getMetricName() {
        return metricName;
    }

    /**
     * @return the server the alert watches, or null for every server
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return the principal that set the alert
     */
    public AuthenticatedPrincipal getPrincipal() {
        return alert.getPrincipal();
    }

    /**
     * @return the specification of the alert topics
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    /**
     * @return true if the topic path does not depend on the alert value
     */
    public boolean isPathStaticallyKnown() {
        return pathParts.size() == 1;
    }

    /**
     * @return the topic path if it does not depend on the alert value, else
     *         the part of it before the first value
     */
    public String getPathWithoutValue() {
        return pathParts.get(0);
    }

    /**
     * @param value the alert value, CBOR
     * @return the topic path, with the parts of the value it names
     * @throws IOException if the value cannot be read
     * @throws InvalidCborException if the value has no scalar at a part of the path
     */
    public String getPathWithValue(IBytes value) throws IOException, InvalidCborException {
        final CborIndex.Cursor cursor = CborIndex.buildIndex(value).createCursor(value);
        final StringBuilder path = new StringBuilder(pathParts.get(0));
        for (int i = 1; i < pathParts.size(); i += 2) {
            path.append(cursor.readScalar(JSONPointer.parse(pathParts.get(i)))).append(pathParts.get(i + 1));
        }
        return path.toString();
    }

    /**
     * @param sample a sample
     * @return the key of the sample's label set, under which alert state is
     *         kept
     */
    public Object createKey(Metrics.MetricSample sample) {
        final List<Object> key = new ArrayList<>(sample.getLabelNames());
        key.addAll(sample.getLabelValues());
        return key;
    }

    /**
     * @param sample a sample
     * @return true if the sample satisfies the alert's condition
     */
    public boolean matchesWhereCondition(Metrics.MetricSample sample) {
        return where == null || where.test(sample);
    }

    /**
     * @param sample a sample
     * @return true if the sample ends a disablement
     */
    public boolean matchesDisableUntilCondition(Metrics.MetricSample sample) {
        return disableUntil != null && disableUntil.test(sample);
    }

    /**
     * @return true if alerts are disabled after an alert, until the
     *         disablement condition is met
     */
    public boolean hasDisablementClause() {
        return disableUntil != null;
    }

    @Override
    public String toString() {
        return "MetricAlertModel[" + alert.getName() + ", " + metricName + ", " + String.join("", pathParts) + "]";
    }
}
