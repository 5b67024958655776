package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

/**
 * Validates a usage file.
 */
final class UsageFileValidator {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UsageFileValidator() { }

    /**
     * Validate the usage file at the supplied path.
     *
     * @param filePath the {@link Path}
     * @return {@code true} if validation succeeds
     * @throws IOException if the file cannot be read or is invalid
     */
    static boolean validate(Path filePath) throws IOException {
        // The file layout is a JSON header line, zero or more record lines, and a JSON footer
        // line. The footer's count and checksum cover only the record lines.
        final CRC32 crc32 = new CRC32();
        int lineCount = 0;
        String previousLine = null;

        try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            String header = reader.readLine();
            // An empty file returns false rather than throwing, so the caller can treat it as
            // empty rather than invalid.
            if (header == null) {
                return false;
            }
            validateHeader(header);
            // Reading runs one line behind, so the final line stays in previousLine as the footer
            // and is excluded from the count too. With a header, 3 records and a footer, lineCount
            // is 3.
            String currentLine = reader.readLine();
            while (currentLine != null) {
                if (null != previousLine) {
                    // NB. We add the *last but one* line of the file to our checksum so that
                    // the footer line itself is not part of the checksummed data.
                    crc32.update(previousLine.getBytes(StandardCharsets.UTF_8));
                    lineCount++;
                }
                previousLine = currentLine;
                currentLine = reader.readLine();
            }
        }

        // A file holding only a header returns false, the same as an empty file.
        if (previousLine == null) {
            return false;
        }

        validateFooter(previousLine, lineCount, crc32);
        return true;
    }

    private static void validateHeader(String header) throws IOException {
        UsageHeaderUsageRecord usageFileHeader;
        try {
            usageFileHeader = MAPPER.readValue(header, UsageHeaderUsageRecord.class);
        } catch (JsonProcessingException e) {
            throw new IOException("File header invalid");
        }

        UsageHeader usageHeader = usageFileHeader.getData();
        int version = usageHeader.getVersion();
        // Only version 1 is accepted. Any other value makes the file invalid.
        if (version != 1) {
            throw new IOException("File version invalid " + version);
        }
    }

    private static void validateFooter(String footer, int count, CRC32 crc32) throws IOException {
        UsageFooterUsageRecord usageFileFooter;
        try {
            usageFileFooter = MAPPER.readValue(footer, UsageFooterUsageRecord.class);
            UsageFooter usageFooterString = usageFileFooter.getData();
            // Both the count and the checksum must match. Line terminators are not part of the
            // checksummed bytes.
            if (usageFooterString.getCount() != count || usageFooterString.getChecksum() != crc32.getValue()) {
                throw new IOException("Invalid footer");
            }
        } catch (JsonProcessingException e) {
            throw new IOException("Invalid footer");
        }
    }

}
