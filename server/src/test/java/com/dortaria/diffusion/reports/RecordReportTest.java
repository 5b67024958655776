/*
 * Writes two records through a RecordReport over a CsvReportWriter into a string and checks the
 * exact text. That text has a header of the enum constant names, CRLF line endings, quoting for a
 * value that contains a comma, and empty cells for null or unset fields.
 */
package com.dortaria.diffusion.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.csv.CsvReportWriter;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A report written as CSV, the way the multiplexer diagnostics write theirs.
 */
class RecordReportTest {

    /**
     * Column order is the declaration order, which is why the header reads NAME,COUNT,NOTE.
     */
    private enum Fields {
        NAME, COUNT, NOTE
    }

    @Test
    void recordsAreWrittenAfterAHeaderAndStartEmpty() throws Exception {
        final StringWriter out = new StringWriter();
        final RecordReport<Fields> report = new RecordReport<>(Fields.class, new CsvReportWriter(out));

        report.set(Fields.NAME, "a,b");
        report.set(Fields.COUNT, 3);
        report.set(Fields.NOTE, "x");
        report.nextRecord();
        // Fields can be set in any order. NOTE is left unset and COUNT is null, and both come out
        // empty, so "x" from the first record does not carry over.
        report.set(Fields.COUNT, null);
        report.set(Fields.NAME, "c");
        report.nextRecord();

        assertEquals("NAME,COUNT,NOTE\r\n\"a,b\",3,x\r\nc,,\r\n", out.toString());
        assertEquals(2, report.getRecordCount());
    }
}
