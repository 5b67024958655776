package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Runs a range query on the time series at a path in a partition log; null if there is no log.
 */
@Immutable
public final class RangeQueryProcessor implements EntryProcessor<Integer, PartitionLog, RangeQueryResult>, ReadOnly {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final RangeQueryParameters parameters;

    /**
     * Constructor.
     *
     * @param path the path of the time series
     * @param parameters the query
     */
    public RangeQueryProcessor(String path, RangeQueryParameters parameters) {
        this.path = path;
        this.parameters = parameters;
    }

    @Override
    public RangeQueryResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        return log == null ? null : log.rangeQuery(path, parameters);
    }

    /**
     * @return the path of the time series
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the query
     */
    public RangeQueryParameters getParameters() {
        return parameters;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, RangeQueryResult> getBackupProcessor() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + path + ", " + parameters + ']';
    }
}
