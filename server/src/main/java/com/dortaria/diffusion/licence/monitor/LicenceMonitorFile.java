package com.dortaria.diffusion.licence.monitor;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file-based licence monitor. Each line holds a data row and a SHA-256
 * hash chained to the hash of the previous line.
 */
public final class LicenceMonitorFile implements LicenceMonitor {
    /**
     * Our logging.
     */
    private static final I18nLogger logger = I18nLogger.getLogger(LicenceMonitorFile.class);

    /**
     * The delimiters between content and hashcode within the file.
     */
    private static String DELIMITER_REGEX = "\\|\\|\\|";
    /**
     * Joins a row's data to its hash. Data that contains this sequence or a line break will not
     * read back as one two-part line, so it fails verification.
     */
    private static String DELIMITER = "|||";

    /**
     * The file.
     */
    private final File file;

    /**
     * Hash of the last row written or verified. It seeds the next row's hash; empty means no row
     * is known yet.
     */
    private String lastHash;

    /**
     * Constructor.
     * 
     * @param file the file for this monitor.
     * @throws IOException
     */
    private LicenceMonitorFile(File file) throws IOException {
        this.file = file;
        if (this.file.exists()) {
            // An existing file is verified in full up front, so a tampered file fails
            // construction. Otherwise the chain resumes from the file's final hash.
            this.lastHash = readVerified(this.file, newDigest()).getSecond();
        } else {
            this.lastHash = "";
        }
    }

    /**
     * Returns a new message digest.
     * 
     * @return a message digest or throws exception
     * 
     * @throws IOException message digest algorithm could not be obtained
     */
    private static MessageDigest newDigest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Should never happen
            throw new IOException(e);
        }
    }

    /**
     * Append a data row to the file.
     * 
     * @param data the data to append as a line
     */
    @Override
    public synchronized void append(String data) {
        try {
            // checks if the file has been deleted
            if (!this.file.exists()) {
                // A missing file when rows are already known means it was removed. Starting a new
                // chain here would hide that, so the append fails instead.
                if (!this.lastHash.isEmpty()) {
                    throw new IOException("Licence monitor file has been deleted");
                } else {
                    if (this.file.createNewFile()) {
                        logger.info("Licence Monitor file {} created", this.file);
                    }
                }
            }

            // Each hash covers the previous hash plus this row. Editing, reordering or removing a
            // row therefore breaks every later hash. The first row hashes its data alone.
            String hash = hashOf(lastHash + data, newDigest());

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    Files.newOutputStream(this.file.toPath(), StandardOpenOption.APPEND), StandardCharsets.UTF_8))) {
                writer.write(data + DELIMITER + hash);
                writer.newLine();
            }

            // Advanced only after the write has closed without error, so a failed write leaves the
            // chain unchanged.
            lastHash = hash;
        } catch (IOException e) {
            // The interface method declares no checked exceptions
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Read entries from the file. Validates the file, again.
     * 
     * @return the list of data elements
     * 
     * @throws IOException file read error
     */
    @Override
    public synchronized List readEntries() throws IOException {
        List data = new ArrayList<>();

        // Same deletion rule as append. A file that was never created while no rows are known
        // reads as empty.
        if (!this.file.exists()) {
            if (!this.lastHash.isEmpty()) {
                throw new IOException("Licence monitor file has been deleted");
            }
            return data;
        }

        // The whole file is re-read and re-verified on every call, so changes made since
        // construction are caught.
        Pair<List, String> result = readVerified(this.file, newDigest());
        return result.getFirst();
    }

    private static Pair<List, String> readVerified(File file, MessageDigest messageDigest) throws IOException {
        List data = new ArrayList<>();
        String lastHash = "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String line;
            int rowNum = 0;
            while ((line = reader.readLine()) != null) {
                rowNum++;

                // Check file integrity
                String[] parts = line.split(DELIMITER_REGEX);
                // split drops trailing empty strings, so a line that ends in the delimiter with no
                // hash also gives fewer than two parts.
                if (parts.length != 2) {
                    throw new IOException("File integrity compromised at line " + rowNum);
                }

                String rowData = parts[0];
                String rowHash = parts[1];
                String hash = hashOf(lastHash + rowData, messageDigest);

                if (rowHash.equals(hash)) {
                    lastHash = hash;
                    data.add(rowData);
                } else {
                    throw new IOException("File integrity compromised at line " + rowNum);
                }
            }
        }
        return Pair.of(data, lastHash);
    }

    /**
     * A utility hasher.
     * 
     * @param input data to hash
     * @param messageDigest the algorithm to hash it with
     * 
     * @return a built hash string of the data.
     */
    private static String hashOf(String input, MessageDigest messageDigest) {
        byte[] hash = messageDigest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hashString = new StringBuilder();
        for (byte x : hash) {
            // Masks the byte to an unsigned value and pads it to two digits, e.g. byte 0x0A gives
            // "0a". A SHA-256 digest is therefore always 64 hex characters.
            String temp = Integer.toHexString(0xFF & x);
            if (temp.length() == 1) {
                hashString.append('0');
            }
            hashString.append(temp);
        }

        messageDigest.reset();

        return hashString.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast is erased, so the checked exception propagates unwrapped. The
        // declared return type only lets callers write "throw".
        throw (T) thrown;
    }
}
