package com.dortaria.diffusion.reports;

import java.io.IOException;

/**
 * Writes the records of a report.
 */
public interface ReportWriter {

    /**
     * Write a record.
     *
     * @param fields the fields of the record
     * @throws IOException if the record cannot be written
     */
    void writeRecord(String... fields) throws IOException;
}
