package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView;

import java.util.BitSet;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Indexes selectors by path (when there's no extra state in leafs).
 */
@MultiplexerOnly
public final class SelectionIndex {
    /**
     * Used only to build the per-session trees in potentiallySelectedPathsForSession, which are
     * read and never compacted by removal.
     */
    private static final HierarchyIndexBuilder<Boolean> SUBSCRIBER_TREE_BUILDER =
        new HierarchyIndexBuilder<Boolean>()
            .withThreadSafety(false)
            .withReducedRemovalCompaction(true);

    // The stored values can be anything from a singleton element to a BitSet.
    // We could just have a single HierarchyIndex<BitSet> and rely on optimizations
    // like copy-on-write but we should be careful and only use those space optimizations
    // when confident they're also a runtime win.
    private final HierarchyIndex<Entry> tree = new HierarchyIndexBuilder<Entry>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    public void add(String pathPrefix, int session) {
        // A path with no entry starts as a SingletonEntry. Adding a second, different session
        // replaces it with a BitSetEntry holding both.
        tree.compute(pathPrefix, e -> createOrAddToEntry(e, session));
    }

    public void remove(String pathPrefix, int session) {
        // Removing an unknown path or session is a no-op. Removing the last session of an entry
        // yields a null entry for that path.
        tree.compute(pathPrefix, e -> removeFromEntry(e, session));
    }

    public void removeAll(BitSet sessions) {
        // Each entry drops every session in the set. Entries left with no sessions become null.
        tree.recompute(e -> e.removeAll(sessions));
    }

    public BitSet query(String path) {
        return query(path, new BitSet());
    }

    /**
     * @param path
     * @param result storage to reuse
     * @return the sessions selecting the path, merged into result
     */
    public BitSet query(String path, BitSet result) {
        // Sessions from each entry visited are ORed into result. A session found in several
        // entries is set once, and bits already in result are kept.
        return tree.reverseReduce(path, result,
                (bs, p, e) -> e.merge(bs));
    }

    /**
     * We could return an HierarchyIndexView directly, but since the
     * maximum sessionId also sets the size of the hierarchy index, we want
     * to exclude irrelevant tree entries up-front. TODO is it worth it though?
     */
    public Function<String, HierarchyIndexView.HasEntry> potentiallySelectedPathsForSession(int session) {
        // A new tree is built on every call and captured by the returned function.
        HierarchyIndex<Boolean> treeForSubscriber = SUBSCRIBER_TREE_BUILDER.build();
        // Pick the roots, figure out boundaries from there.
        Entry defaultValue = tree.getDefaultValue();
        // Simplest case: defaultvalue contains session, all selectors are for '#', return a true predicate.
        if ((defaultValue != null) && defaultValue.contains(session)) {
          // The session selects everything, so every path reports entries and descendants without
          // building a tree.
          return p -> HierarchyIndexView.HasEntry.HAS_ENTRY_HAS_DESCENDANTS;
        }

        // Be a smarter about the space used when there is many sessions and/or many selections.
        //  When there is a lot of sessions it becomes more compact to track where they are uninterested
        //  than where there are interested so perhaps it would make sense to reverse what's done below.
        //  When a particularly generic, non-concrete, selector comes up building a smaller subscriber tree is
        //  probably also possible.
        tree.forEach((path, entry) -> {
            // Only entries holding this session contribute paths to the subscriber tree.
            if (entry.contains(session)) {
              // putIfBranchAbsent instead of simply using put which should reduce the
              //  size of subscriber tree.
              treeForSubscriber.putIfBranchAbsent(path, Boolean.TRUE);
            }
        });
        // Note the special case for NO DESCENDANTS.
        return (t) -> {
           // A stored path is a prefix the session selected, so paths below it may still match.
           // NO_DESCENDANTS is widened so callers keep looking beneath it; other answers pass
           // through unchanged.
           HierarchyIndexView.HasEntry result = treeForSubscriber.hasEntry(t);
           return (result == HierarchyIndexView.HasEntry.HAS_ENTRY_NO_DESCENDANTS)
                             ? HierarchyIndexView.HasEntry.HAS_ENTRY_HAS_DESCENDANTS
                             : result;
        };
    }

    /**
     * A null entry means no sessions at this path yet.
     */
    private static Entry createOrAddToEntry(Entry oldEntry, int session) {
        if (oldEntry == null) {
            return new SingletonEntry(session);
        } else {
            return oldEntry.add(session);
        }
    }

    private static Entry removeFromEntry(Entry oldEntry, int session) {
        if (oldEntry != null) {
            return oldEntry.remove(session);
        }
        return null;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + ":" + tree.toString();
    }

    /**
     * Store sessionIds as optimized values.
     */
    private interface Entry {
        /**
         * Each mutator returns the entry to store, which may be a different object. Null means no
         * sessions remain.
         */
        Entry add(int session);
        Entry remove(int session);
        Entry removeAll(BitSet sessions);
        BitSet merge(BitSet bs);
        boolean contains(int session);
    }

    @Immutable
    private static final class SingletonEntry implements Entry {
        private final int session;
        SingletonEntry(int session) {
            this.session = session;
        }

        @Override
        public Entry add(int added) {
            if (added == session) {
                return this;
            }
            // Upgrade to a bitset holding both the existing and the new session.
            return new BitSetEntry()
                    .add(session)
                    .add(added);
        }

        @Override
        public Entry remove(int removed) {
            if (removed != session) {
                return this;
            } else {
                // The only session was removed, so the entry becomes empty.
                return null;
            }
        }

        @Override
        public Entry removeAll(BitSet sessions) {
            return sessions.get(session) ? null : this;
        }

        @Override
        public BitSet merge(BitSet bs) {
            // Mutates and returns the caller's bitset rather than allocating one.
            bs.set(session);
            return bs;
        }

        @Override
        public boolean contains(int s) {
            return session == s;
        }

        @Override
        public String toString() {
            return Integer.toString(session);
        }
    }

    /**
     * Mutated in place. It never shrinks back to a SingletonEntry, even when only one session
     * remains.
     */
    private static final class BitSetEntry extends BitSet implements Entry {
        @Override
        public Entry add(int added) {
            set(added);
            return this;
        }

        @Override
        public Entry remove(int removed) {
            clear(removed);
            // An empty bitset is reported as null, as SingletonEntry does.
            return isEmpty() ? null : this;
        }

        @Override
        public Entry removeAll(BitSet sessions) {
            andNot(sessions);
            return isEmpty() ? null : this;
        }

        @Override
        public BitSet merge(BitSet bs) {
            bs.or(this);
            return bs;
        }

        @Override
        public boolean contains(int session) {
            return get(session);
        }
    }
}
