package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.BitSet;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * A Map structure for tracking which session ids are registered for the given
 * topic path. Supports mass-removal of session ids by id.
 */
@MultiplexerOnly
public final class SelectionIndex {

    // Statics.

    private static final HierarchyIndexBuilder<Boolean>
        SUBSCRIBER_TREE_BUILDER =
            new HierarchyIndexBuilder<Boolean>()
                .withThreadSafety(false)
                .withReducedRemovalCompaction(true);

    // Fields.

    private final HierarchyIndex<Entry> tree;

    // Constructors.

    /**
     * Constructor.
     */
    public SelectionIndex() {
        // No thread safety is requested, so every call must stay on the one thread the class
        // annotation allows.
        tree =
            new HierarchyIndexBuilder<Entry>()
                .withThreadSafety(false)
                .withParentLinks(true)
                .build();
    }

    // Methods.

    /**
     * Add the given session id to the entries for each of the topic path
     * prefixes for the given selector.
     *
     * @param selector the {@link InternalTopicSelector}.
     * @param session the session id.
     */
    public void add(InternalTopicSelector selector, int session) {
        // Each prefix of the selector gets the session id.
        selector.forEachPathPrefix(p -> add(p, session));
    }

    /**
     * Add the given session id to the entry for a topic path prefix.
     *
     * @param pathPrefix the path prefix.
     * @param session the session id.
     */
    public void add(String pathPrefix, int session) {
        // The entry is stored as returned, because a second id replaces a singleton with a bit set
        // entry.
        tree.compute(pathPrefix, e -> createOrAddToEntry(e, session));
    }

    /**
     * Remove the given session id from the entries for each of the topic path
     * prefixes for the given selector.
     *
     * @param selector the {@link InternalTopicSelector}.
     * @param session the session id.
     */
    public void remove(InternalTopicSelector selector, int session) {
        selector.forEachPathPrefix(p -> remove(p, session));
    }

    /**
     * Remove the given session id from the entry for a topic path prefix.
     *
     * @param pathPrefix the path prefix.
     * @param session the session id.
     */
    public void remove(String pathPrefix, int session) {
        // Removing an id that the prefix does not hold leaves its entry unchanged; removing its last
        // id yields null rather than an empty entry.
        tree.compute(pathPrefix, e -> removeFromEntry(e, session));
    }

    /**
     * Remove all entries for the given session ids.
     *
     * @param sessions the session ids.
     */
    public void removeAll(BitSet sessions) {
        // Works on every entry in one pass; an entry left with no ids becomes null, as with a
        // single remove.
        tree.recompute(e -> e.removeAll(sessions));
    }

    /**
     * Query the entry(s) which are a leaf or a prefix of the given path, and
     * return a bitset which is the union of the session ids.
     *
     * @param path the topic path to query.
     * @return Bitset of affected session ids.
     */
    public BitSet query(String path) {
        return query(path, new BitSet());
    }

    /**
     * As {@link #query(String)}, but merge session ids into {@code result}.
     *
     * @param path the topic path to query.
     * @param result the session ids to merge into.
     * @return the result parameter.
     */
    public BitSet query(String path, BitSet result) {
        // merge adds ids into the bitset it is given and returns it, so every prefix entry along
        // the path is unioned into result, which is changed in place.
        return
            tree.reverseReduce(
                path,
                result,
                (bs, p, e) -> e.merge(bs));
    }

    /**
     * Build a mapping of all topic paths (including descendants of those whose
     * subscriptions have changed) that a given session may be interested in.
     * <p>
     * The returned map includes only those paths for which there exists at
     * least one session registered for the given session id.
     *
     * @param session the session id.
     * @return The mapping of paths.
     */
    public Function<String, HierarchyIndexView.HasEntry> potentiallySelectedPathsForSession(int session) {
        // A new per-session tree is built on every call. Only whether a path is present matters,
        // so TRUE is just a marker.
        HierarchyIndex<Boolean> treeForSubscriber =
            SUBSCRIBER_TREE_BUILDER.build();
        Entry defaultValue = tree.getDefaultValue();
        // When the default entry holds the session, every path is reported as possibly selected,
        // and the tree is not scanned.
        if (defaultValue != null && defaultValue.contains(session)) {
            return p -> HierarchyIndexView.HasEntry.HAS_ENTRY_HAS_DESCENDANTS;
        }

        // @formatter:off
        tree.forEach((path, entry) -> {
            if (entry.contains(session)) {
                treeForSubscriber.putIfBranchAbsent(
                    path,
                    Boolean.TRUE);
            }
        });
        // @formatter:on

        return t -> {
            HierarchyIndexView.HasEntry result = treeForSubscriber.hasEntry(t);
            // Entries are selector prefixes, so topics below a matched path may still be selected.
            // Reporting descendants keeps callers from stopping at that path.
            if (result == HierarchyIndexView.HasEntry.HAS_ENTRY_NO_DESCENDANTS) {
                return HierarchyIndexView.HasEntry.HAS_ENTRY_HAS_DESCENDANTS;
            }
            else {
                return result;
            }
        };
    }

    /**
     * The first id for a prefix is held as a SingletonEntry, so a prefix with one session needs no
     * bitset.
     */
    private static Entry createOrAddToEntry(Entry oldEntry, int session) {
        if (oldEntry == null) {
            return new SingletonEntry(session);
        }

        return oldEntry.add(session);
    }

    /**
     * A prefix with no entry yields null, so a removal never creates an entry.
     */
    private static Entry removeFromEntry(
        Entry oldEntry,
        int session) {

        if (oldEntry != null) {
            return oldEntry.remove(session);
        }

        return null;
    }

    // Overrides.

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName().toString()
            + ":"
            + tree.toString();
    }

    // Nested classes.

    /**
     * A singleton session id.
     */
    @Immutable
    private static final class SingletonEntry implements Entry {
        /**
         * Never changes: add and remove return this, a new entry or null, and never alter this
         * one.
         */
        private final int session;

        /**
         * Constructor.
         *
         * @param s the session id.
         */
        SingletonEntry(int s) {
            session = s;
        }

        /** {@inheritDoc} */
        @Override
        public Entry add(int added) {
            if (added == session) {
                return this;
            }
            // A second distinct id promotes to a mutable bit set entry. Adding 7 to a singleton of
            // 3 gives {3, 7}.
            return new BitSetEntry().add(session).add(added);
        }

        /** {@inheritDoc} */
        @Override
        public Entry remove(int removed) {
            if (removed != session) {
                return this;
            }
            // Null means no ids remain, as for the other removal methods.
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public Entry removeAll(BitSet sessions) {
            return sessions.get(session) ? null : this;
        }

        /** {@inheritDoc} */
        @Override
        public BitSet merge(BitSet bs) {
            // Changes bs itself rather than a copy.
            bs.set(session);
            return bs;
        }

        /** {@inheritDoc} */
        @Override
        public boolean contains(int s) {
            return session == s;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return Integer.toString(session);
        }
    }

    /**
     * An integer set of session ids.
     */
    private static final class BitSetEntry extends BitSet implements Entry {

        // Methods

        /** {@inheritDoc} */
        @Override
        public Entry add(int added) {
            set(added);
            // Changed in place and returned, so the same object stays stored. A bit set entry
            // never turns back into a singleton, even with one id left.
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Entry remove(int removed) {
            clear(removed);
            return isEmpty() ? null : this;
        }

        /** {@inheritDoc} */
        @Override
        public Entry removeAll(BitSet sessions) {
            // Clears every id that is also in sessions: {1, 3, 5} with {3, 9} leaves {1, 5}. An
            // empty result becomes null.
            andNot(sessions);
            return isEmpty() ? null : this;
        }

        /** {@inheritDoc} */
        @Override
        public BitSet merge(BitSet bs) {
            bs.or(this);
            return bs;
        }

        /** {@inheritDoc} */
        @Override
        public boolean contains(int session) {
            return get(session);
        }
    }

    /**
     * Set-like structure of session ids.
     */
    private interface Entry {
        /**
         * Add session id and return the result.
         *
         * @param added the session id.
         * @return the result.
         */
        Entry add(int added);

        /**
         * Remove session id and return the result.
         *
         * @param removed the session id.
         * @return the result.
         */
        Entry remove(int removed);

        /**
         * Remove ids in specified set from this and return the result, or
         * null if no ids remain.
         *
         * @param sessions session ids.
         * @return updated entry.
         */
        Entry removeAll(BitSet sessions);

        /**
         * Merge session ids from this into {@code bs}.
         *
         * @param bs to merge into.
         * @return {@code bs}.
         */
        BitSet merge(BitSet bs);

        /**
         * Does this entry contain the specifed session id?
         *
         * @param s session id.
         * @return true if it does.
         */
        boolean contains(int s);
    }
}
