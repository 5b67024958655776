package com.dortaria.diffusion.usage.persistence;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

import net.jcip.annotations.NotThreadSafe;

/**
 * Writes a usage file of new-line delimited JSON.
 */
@NotThreadSafe
final class UsageFileWriterImpl implements UsageFileWriter {

    private final Path path;
    private final String fileName;
    private final long maximumSize;
    private final BufferedWriter writer;
    private final CRC32 checksum = new CRC32();
    private long size;
    private int count;

    /**
     * Constructor.
     *
     * @param directory the directory of the file
     * @param fileName the name of the file, which must not exist
     * @param maximumSize the size, in bytes, after which the file is full
     * @throws IOException if the file cannot be created
     */
    UsageFileWriterImpl(Path directory, String fileName, long maximumSize) throws IOException {
        this.path = directory.resolve(fileName);
        this.fileName = fileName;
        this.maximumSize = maximumSize;
        this.writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    @Override
    public void writeHeader(String header) throws IOException {
        writeLine(header);
    }

    @Override
    public boolean write(String record) throws IOException {
        writeLine(record);
        checksum.update(record.getBytes(StandardCharsets.UTF_8));
        count++;
        return size >= maximumSize;
    }

    @Override
    public void close(String footer) throws IOException {
        writeLine(footer);
        writer.close();
    }

    @Override
    public void delete() throws IOException {
        writer.close();
        Files.deleteIfExists(path);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getChecksum() {
        return checksum.getValue();
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    private void writeLine(String line) throws IOException {
        writer.write(line);
        writer.write('\n');
        writer.flush();
        size += line.getBytes(StandardCharsets.UTF_8).length + 1;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
