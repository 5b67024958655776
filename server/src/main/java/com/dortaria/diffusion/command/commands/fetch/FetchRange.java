package com.dortaria.diffusion.command.commands.fetch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The range of topic paths that a fetch covers.
 */
@Immutable
public final class FetchRange {

    /**
     * The range of all paths.
     */
    public static final FetchRange UNBOUNDED = new FetchRange(null, null);

    private final Limit from;
    private final Limit to;

    /**
     * Constructor.
     *
     * @param from the lower limit, or null for none
     * @param to the upper limit, or null for none
     */
    public FetchRange(Limit from, Limit to) {
        this.from = from;
        this.to = to;
    }

    /**
     * @return the lower limit, or null for none
     */
    public Limit from() {
        return from;
    }

    /**
     * @return the upper limit, or null for none
     */
    public Limit to() {
        return to;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FetchRange)) {
            return false;
        }
        final FetchRange other = (FetchRange) obj;
        return Objects.equals(from, other.from) && Objects.equals(to, other.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }

    @Override
    public String toString() {
        return "FetchRange[" + from + ", " + to + ']';
    }

    /**
     * A limit of a range: a path, and whether the range includes it.
     */
    @Immutable
    public static final class Limit {
        private final String path;
        private final boolean includesPath;

        /**
         * Constructor.
         *
         * @param path the path
         * @param includesPath whether the range includes the path
         */
        public Limit(String path, boolean includesPath) {
            this.path = path;
            this.includesPath = includesPath;
        }

        /**
         * @return the path
         */
        public String path() {
            return path;
        }

        /**
         * @return whether the range includes the path
         */
        public boolean includesPath() {
            return includesPath;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Limit && path.equals(((Limit) obj).path) && includesPath == ((Limit) obj).includesPath;
        }

        @Override
        public int hashCode() {
            return path.hashCode() * 2 + (includesPath ? 1 : 0);
        }

        @Override
        public String toString() {
            return (includesPath ? "[" : "(") + path;
        }
    }
}
