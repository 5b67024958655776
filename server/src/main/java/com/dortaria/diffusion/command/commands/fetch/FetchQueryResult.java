package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The topics that a fetch found.
 */
@Immutable
public final class FetchQueryResult {

    private final List<IBytes> properties;
    private final List<FetchTopicResult> results;
    private final boolean hasMore;

    private FetchQueryResult(List<IBytes> properties, List<FetchTopicResult> results, boolean hasMore) {
        this.properties = Collections.unmodifiableList(properties);
        this.results = Collections.unmodifiableList(results);
        this.hasMore = hasMore;
    }

    /**
     * @param properties the encoded properties the results refer to by index
     * @param results the topics found
     * @param hasMore whether more topics matched than the result holds
     * @return the result
     */
    public static FetchQueryResult createServerResult(
        List<IBytes> properties,
        List<FetchTopicResult> results,
        boolean hasMore) {
        return new FetchQueryResult(properties, results, hasMore);
    }

    /**
     * @return the encoded properties the results refer to by index
     */
    public List<IBytes> getProperties() {
        return properties;
    }

    /**
     * @return the topics found
     */
    public List<FetchTopicResult> getResults() {
        return results;
    }

    /**
     * @return whether more topics matched than the result holds
     */
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public String toString() {
        return "FetchQueryResult[" + results.size() + " topics" + (hasMore ? ", more" : "") + ']';
    }
}
