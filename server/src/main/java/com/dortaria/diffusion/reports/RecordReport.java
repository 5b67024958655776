package com.dortaria.diffusion.reports;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * A report of records whose fields are the constants of an enum. The fields
 * of the current record are set, then {@link #nextRecord()} writes it. The
 * first line of the report names the fields.
 *
 * @param <E> the enum of the fields
 */
@NotThreadSafe
public final class RecordReport<E extends Enum<E>> implements Record<E> {

    private final E[] fields;
    private final ReportWriter writer;
    private final String[] values;
    private boolean headerWritten;
    private int recordCount;

    /**
     * Constructor.
     *
     * @param fieldType the enum of the fields
     * @param writer the writer of the records
     */
    public RecordReport(Class<E> fieldType, ReportWriter writer) {
        this.fields = fieldType.getEnumConstants();
        this.writer = writer;
        this.values = new String[fields.length];
        Arrays.fill(values, "");
    }

    @Override
    public void set(E field, Object value) {
        values[field.ordinal()] = value == null ? "" : value.toString();
    }

    /**
     * Write the current record and start a new, empty one.
     *
     * @throws IOException if the record cannot be written
     */
    public void nextRecord() throws IOException {
        if (!headerWritten) {
            writer.writeRecord(Arrays.stream(fields).map(Enum::name).toArray(String[]::new));
            headerWritten = true;
        }
        writer.writeRecord(values.clone());
        Arrays.fill(values, "");
        recordCount++;
    }

    /**
     * @return the number of records written
     */
    public int getRecordCount() {
        return recordCount;
    }
}
