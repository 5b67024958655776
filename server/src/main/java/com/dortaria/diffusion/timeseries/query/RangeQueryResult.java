package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of a range query: the events selected, up to the query's limit, with their values
 * in serialised form.
 */
@Immutable
public final class RangeQueryResult {

    private final DataType<?> theValueDataType;
    private final long theSelectedCount;
    private final List<Event<IBytes>> theEvents;

    /**
     * Constructor.
     *
     * @param valueDataType the data type of the event values
     * @param selectedCount the number of events the query selected, which may exceed the number
     *        returned
     * @param events the events returned
     */
    public RangeQueryResult(DataType<?> valueDataType, long selectedCount, List<Event<IBytes>> events) {
        theValueDataType = valueDataType;
        theSelectedCount = selectedCount;
        theEvents = Collections.unmodifiableList(events);
    }

    /**
     * @return the data type of the event values
     */
    public DataType<?> getValueDataType() {
        return theValueDataType;
    }

    /**
     * @return the number of events the query selected
     */
    public long getSelectedCount() {
        return theSelectedCount;
    }

    /**
     * @return the events returned
     */
    public List<Event<IBytes>> events() {
        return theEvents;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RangeQueryResult)) {
            return false;
        }
        final RangeQueryResult other = (RangeQueryResult) obj;
        return theValueDataType.equals(other.theValueDataType) &&
            theSelectedCount == other.theSelectedCount &&
            theEvents.equals(other.theEvents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theValueDataType, theSelectedCount, theEvents);
    }

    @Override
    public String toString() {
        return "RangeQueryResult[" + theValueDataType + ", selected " + theSelectedCount + ", " + theEvents + "]";
    }
}
