package com.dortaria.diffusion.persistence.file;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A file of the persistence store. Its name, {@code P_<sequence>_<store>_<state>}
 * with ten digit numbers, gives its sequence, the store that wrote it and its
 * state.
 */
@Immutable
public final class PersistenceFile {

    /**
     * The states of a file.
     */
    public enum State {
        /** The file being written. */
        ACTIVE('A'),
        /** A complete file that has not been compacted. */
        UNCOMPACTED('U'),
        /** The result of a compaction. */
        COMPACTED('C');

        private final char code;

        State(char code) {
            this.code = code;
        }

        static State fromCode(char code) {
            for (State state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown persistence file state " + code);
        }
    }

    /**
     * Orders files by sequence, then by store.
     */
    public static final Comparator<PersistenceFile> COMPARATOR =
        Comparator.comparingInt(PersistenceFile::getSequence).thenComparingInt(PersistenceFile::getStoreId);

    private static final Pattern NAME = Pattern.compile("P_(\\d{10})_(\\d{10})_([ACU])");

    private final Path path;
    private final int sequence;
    private final int storeId;
    private final State state;

    private PersistenceFile(Path path, int sequence, int storeId, State state) {
        this.path = path;
        this.sequence = sequence;
        this.storeId = storeId;
        this.state = state;
    }

    /**
     * @param path the path of an existing file
     * @return the file
     * @throws IllegalArgumentException if the name is not that of a persistence file
     */
    public static PersistenceFile create(Path path) {
        final Matcher matcher = NAME.matcher(path.getFileName().toString());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(path + " is not a persistence file");
        }
        return new PersistenceFile(
            path,
            Integer.parseInt(matcher.group(1)),
            Integer.parseInt(matcher.group(2)),
            State.fromCode(matcher.group(3).charAt(0)));
    }

    /**
     * @param directory the directory of the file
     * @param sequence the sequence
     * @param storeId the store that writes the file
     * @param state the state
     * @return the file
     */
    public static PersistenceFile create(Path directory, int sequence, int storeId, State state) {
        return new PersistenceFile(
            directory.resolve(String.format("P_%010d_%010d_%c", sequence, storeId, state.code)),
            sequence,
            storeId,
            state);
    }

    /**
     * @param directory another directory
     * @return the file of the same name in the directory
     */
    public PersistenceFile changeRoot(Path directory) {
        return new PersistenceFile(directory.resolve(path.getFileName()), sequence, storeId, state);
    }

    /** @return the path */
    public Path getPath() {
        return path;
    }

    /** @return the file name */
    public String getFileName() {
        return path.getFileName().toString();
    }

    /** @return the sequence */
    public int getSequence() {
        return sequence;
    }

    /** @return the store that wrote the file */
    public int getStoreId() {
        return storeId;
    }

    /** @return the state */
    public State getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PersistenceFile && path.equals(((PersistenceFile) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
