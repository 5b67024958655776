package com.dortaria.diffusion.topics;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

/**
 * Abstract base {@link TopicTreeNode} implementation.
 * <p>
 * This provides the child manipulation methods.
 * <p>
 * The {@code children} attribute is an array of {@link TopicNode} instances ordered by path. Any {@code null} elements
 * must come at the end of the array. The array is either modified in place while synchronized on it, or replaced.
 *
 */
@NotThreadSafe
@SuppressFBWarnings({
    "UG_SYNC_SET_UNSYNC_GET",
    "VO_VOLATILE_REFERENCE_TO_ARRAY" })
public abstract class TopicTreeNodeImpl implements TopicTreeNode {
    // nullsLast sorts the unused null slots after every child, so binary searches over the whole
    // array, including its null tail, stay valid.
    private static final Comparator<TopicNode> COMPARATOR =
        Comparator.nullsLast(Comparator.comparing(PathBinding::getPath));
    // This empty array is shared by all childless nodes. It is recognised by identity and is never
    // written to.
    private static final TopicNode[] NO_CHILDREN = new TopicNode[0];

    private volatile TopicTreeNode theParent;

    /**
     * The ordered array of children.
     */
    @GuardedBy("see above")
    private volatile TopicNode[] children = NO_CHILDREN;

    private static final AtomicReferenceFieldUpdater<TopicTreeNodeImpl, TopicNode[]> CHILDREN_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(TopicTreeNodeImpl.class, TopicNode[].class, "children");

    private static int afterNonNull(Object candidate, Object ignoredKey) {
        // Orders non-null elements before null ones, so a binary search for null finds the end of the used slots.
        return candidate == null ? 1 : -1;
    }

    private static int count(TopicNode[] cs) {
        // The search never finds the key, so it returns -(first null index) - 1. For [a, b, null,
        // null] it returns -3, giving a count of 2. A full [a, b] also gives 2.
        return -Arrays.binarySearch(cs, null, TopicTreeNodeImpl::afterNonNull) - 1;
    }

    @Override
    public final TopicTreeNode getParent() {
        return theParent;
    }

    @Override
    public final void setParent(TopicTreeNode parent) {
        theParent = parent;
    }

    private void setChildren(TopicNode[] cs) {
        // Rewriting the field, even with the same array, makes a volatile write after each
        // in-place change.
        CHILDREN_UPDATER.set(this, cs);
    }

    /*
     * Common add to the collection of children
     */
    @Override
    public final void putChild(TopicNode topicNode) {
        TopicNode[] cs = children;
        // The shared empty array must not be grown in place, so the first child gets a new array
        // of length 1.
        if (cs == NO_CHILDREN) {
            // Start by replacing the no-children array.
            setChildren(new TopicNode[]{topicNode});
            return;
        }

        int bs = Arrays.binarySearch(cs, topicNode, COMPARATOR);
        if (bs >= 0) {
            // We cannot replace an existing topic node.
            throw new IllegalArgumentException(topicNode + " conflicts with existing child " + cs[bs]);
        }
        int i = -bs - 1;
        // The insertion point is the first free slot, so the new node sorts after every child and
        // only that slot needs writing.
        if (i < cs.length && cs[i] == null) {
            // Simple tail insertion. Just update the array.
            synchronized (cs) { cs[i] = topicNode; }
            setChildren(cs);
        }
        else {
            // Shift later children along, growing the array if it is full.
            putChild(topicNode, cs, i);
        }
    }

    private void putChild(TopicNode topicNode, TopicNode[] cs, int i) {
        // With room left, later children shift one slot right: inserting b at 1 into [a, c, null]
        // moves c to index 2.
        int n = count(cs);
        int capacity = cs.length;
        if (n < capacity) {
            synchronized (cs) {
                System.arraycopy(cs, i, cs, i + 1, n - i);
                cs[i] = topicNode;
            }
            setChildren(cs);
        }
        else {
            // Full: copy into an array of double the capacity.
            TopicNode[] result = new TopicNode[capacity << 1];
            System.arraycopy(cs, 0, result, 0, i);
            System.arraycopy(cs, i, result, i + 1, n - i);
            result[i] = topicNode;
            setChildren(result);
        }
    }

    @Override
    public final void detachChild(TopicNode topicNode) {
        TopicNode[] cs = children;
        int i = Arrays.binarySearch(cs, topicNode, COMPARATOR);
        if (i < 0) {
            throw new IllegalArgumentException(topicNode + " is not a child of " + this);
        }
        if (cs[i] != topicNode) {
            // A different node with the same path is the child.
            throw new IllegalArgumentException(
                topicNode + " conflicts with existing child " + cs[i] + " of " + this);
        }
        int n = count(cs);
        if (n == 1) {
            // Removing the last child returns the node to the shared empty array.
            setChildren(NO_CHILDREN);
        }
        else if (n == cs.length) {
            // children() hands out full arrays directly, so a full array is copied instead of
            // edited. The copy keeps length n, leaving one free slot at the end.
            TopicNode[] result = new TopicNode[n];
            System.arraycopy(cs, 0, result, 0, i);
            System.arraycopy(cs, i + 1, result, i, n - i - 1);
            setChildren(result);
        }
        else {
            synchronized (cs) {
                System.arraycopy(cs, i + 1, cs, i, n - i - 1);
                // Clearing the vacated last slot keeps all nulls at the tail.
                cs[n - 1] = null;
            }
            setChildren(cs);
        }
    }

    /**
     * Replace a child node with another node with the same path, moving the children of the old node to the new one.
     *
     * @param oldChild topicNode to be replaced
     * @param newChild topicNode replacement
     */
    @Override
    public final void replaceChild(TopicNode oldChild, TopicNode newChild) {
        if (newChild.getParent() != null) {
            throw new IllegalArgumentException(newChild + " already has parent " + newChild.getParent());
        }

        if (!oldChild.getPath().equals(newChild.getPath())) {
            throw new IllegalArgumentException(newChild + " has a different path to " + oldChild);
        }

        TopicNode[] cs = children;
        int i = Arrays.binarySearch(cs, oldChild, COMPARATOR);

        if (i < 0 || cs[i] != oldChild) {
            throw new IllegalArgumentException(oldChild + " is not a child of " + this);
        }

        // The new child is attached before the old child's children move onto it.
        newChild.setParent(this);

        // Migrate the direct children from oldChild to newChild
        oldChild.visitDescendants((child, level) -> {
            newChild.putChild(child);
            child.setParent(newChild);
            // Returning false moves only direct children; deeper nodes come along under them.
            return false;
        });

        // The path is unchanged, so overwriting the same slot keeps the array sorted.
        synchronized (cs) { cs[i] = newChild; }
        setChildren(cs);
    }

    @Override
    public final int getNumberOfChildren() {
        return children().length;
    }

    @Override
    public boolean hasDescendant(Predicate<? super TopicNode> include, Predicate<? super TopicNode> exclude) {
        TopicNode[] cs = children;
        // At the first occurrence of null the children array ends.
        synchronized (cs) {
            for (TopicNode c : cs) {
                if (c == null) {
                    return false;
                }
                if (!exclude.test(c) && (include.test(c) || c.hasDescendant(include, exclude))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the children of this node.
     */
    protected final TopicNode[] children() {
        TopicNode[] cs = children;
        int capacity = cs.length;

        // Trailing nulls are trimmed from the returned array. The compare-and-set installs the
        // trimmed copy only if no other array has replaced this one; once installed, the array is
        // full and later calls return it without copying.
        if (capacity != 0 && cs[capacity - 1] == null) {
            // There are empty slots at the end: expose a trimmed copy instead.
            TopicNode[] immutable;
            synchronized (cs) {
                immutable = Arrays.copyOf(cs, count(cs));
                // If the array has not been replaced, install the trimmed copy.
                CHILDREN_UPDATER.compareAndSet(this, cs, immutable);
            }
            return immutable;
        }

        // The array is full or empty. The empty synchronized block makes earlier in-place updates visible.
        synchronized (cs) { }
        return cs;
    }

    /*
     * Common descendant visit
     */
    @Override
    public final void visitDescendants(TreeVisitor<TopicNode> visitor, int level) {
        int childLevel = level + 1;
        // Iterates a snapshot, so children added or removed during the visit do not disturb it.
        for (TopicNode topicNode : children()) {
            visitDescendant(topicNode, visitor, childLevel);
        }
    }

    private static void visitDescendant(
            TopicNode node,
            TreeVisitor<TopicNode> visitor,
            int level) {
        // A false result skips only this node's descendants; its later siblings are still visited.
        if (visitor.visit(node, level)) {
            node.visitDescendants(visitor, level);
        }
    }

    /*
     * Common descendant reverse visit
     */
    @Override
    public final void reverseVisitDescendants(ReverseTreeVisitor<TopicNode> visitor, int level) {
        // We need a stable array that we can not lose at this point
        TopicNode[] cs = children();
        int childLevel = level + 1;
        for (int i = cs.length - 1; i >= 0; --i) {
            TopicNode topicNode = cs[i];
            reverseVisitDescendant(topicNode, visitor, childLevel);
        }
    }

    private static void reverseVisitDescendant(TopicNode node, ReverseTreeVisitor<TopicNode> visitor, int level) {
        if (visitor.visit(node, level)) {
            node.reverseVisitDescendants(visitor, level);
        }
        // postOrder is called even when visit returned false.
        visitor.postOrder(node, level);
    }

}
