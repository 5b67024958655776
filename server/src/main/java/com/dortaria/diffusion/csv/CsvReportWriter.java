package com.dortaria.diffusion.csv;

import com.dortaria.diffusion.reports.ReportWriter;

import java.io.IOException;
import java.io.Writer;

import net.jcip.annotations.NotThreadSafe;

/**
 * CSV based report writer
 */
@NotThreadSafe
public final class CsvReportWriter implements ReportWriter {

    private static final char COMMA = ',';

    /**
     * End of line separator
     */
    private static final String EOL = "\r\n";

    private final Writer out;

    /**
     * -1 means no record has been written yet; the first record fixes the field count that every
     * later record must match.
     */
    private int fieldsPerRecord = -1;

    public CsvReportWriter(Writer out) {
        this.out = out;
    }

    @Override
    public void writeRecord(String... fields) throws IOException {
        int numberOfFields = fields.length;
        // A record with a different field count is rejected before anything is written for it.
        if (fieldsPerRecord != numberOfFields && fieldsPerRecord >= 0) {
            throw new IllegalArgumentException(numberOfFields + " fields provided, but previous records have "
                + fieldsPerRecord + " fields");
        }

        for (int i = 0; i < numberOfFields; i++) {
            if (i > 0) {
                out.write(COMMA);
            }
            out.write(quoteField(fields[i]));
        }
        out.write(EOL);
        fieldsPerRecord = numberOfFields;
    }

    private static String quoteField(String f) {
        if (f == null) {
            // A null field is written as the unquoted text null.
            return "null";
        }
        if (shouldQuote(f)) {
            // Embedded double quotes are doubled inside the quoted field, e.g. a"b becomes "a""b".
            return '"' + f.replace("\"", "\"\"") + '"';
        } else {
            return f;
        }
    }

    /**
     * @return true if f should be quoted
     */
    private static boolean shouldQuote(String f) {
        int l = f.length();
        for (int i = 0; i < l; i++) {
            char c = f.charAt(i);

            // If there is a comma or a double quote
            if (c == COMMA || c == '"') {
                return true;
            }

            // A field containing a line break (CR or LF) is quoted so it is not read as the end
            // of the record.
            if (c == '\r' || c == '\n') {
                return true;
            }
        }
        return false;
    }

}
