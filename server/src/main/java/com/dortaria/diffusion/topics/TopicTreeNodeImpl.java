package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.tree.TreeRoot;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link TopicTreeNode}.
 * <p>
 * The children are stored in a sorted array that is expected to have few children.
 *
 * <p>{@link #children} holds:
 * <ol>
 * <li>{@link #NO_CHILDREN} if the node has no children</li>
 * <li>An array holding the children in sorted order, possibly followed by nulls, if the node has children.</li>
 * </ol>
 * All modifying operations are made under {@code theTopicsLock}. As read only operations may not be under the lock
 * the {@link #children} field is marked volatile to ensure they can see changes from writes.
 * It is also synchronized on the array itself to prevent visibility issues.
 * <p>
 * In particular the array is allowed to have nulls at its end while it is being modified. Compaction of the array
 * when it is read uses a CAS so that a concurrent change of the field is not overwritten.
 *
 */
@NotThreadSafe
@SuppressFBWarnings("VO_VOLATILE_REFERENCE_TO_ARRAY")
public abstract class TopicTreeNodeImpl implements TopicTreeNode {

  /* Sort by path, put null nodes last */
  private static final Comparator<TopicNode> COMPARATOR =
      Comparator.nullsLast(Comparator.comparing(PathBinding::getPath));

  /**
   * This is a shared sentinel compared by identity in putChild and detachChild. It has length
   * zero, so it is never written to.
   */
  private static final TopicNode[] NO_CHILDREN = new TopicNode[0];

  /* The parent of the node */
  private volatile TopicTreeNode theParent;

  /* The children of the node. Writes to {@link #children} must be atomic as the
   * array must always look as one state to concurrent readers.
   */
  @GuardedBy("itself")
  private volatile TopicNode[] children = NO_CHILDREN;

  private static final AtomicReferenceFieldUpdater<TopicTreeNodeImpl, TopicNode[]> CHILDREN_UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(TopicTreeNodeImpl.class, TopicNode[].class, "children");

  @Override
  public final TopicTreeNode getParent() {
    return theParent;
  }

  @Override
  public final void setParent(TopicTreeNode parent) {
    theParent = parent;
  }

  /**
   * Going through the updater is the same as a volatile write of the field.
   */
  private void setChildren(TopicNode[] children) {
    CHILDREN_UPDATER.set(this, children);
  }

  @Override
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  public final void putChild(final TopicNode topicNode) {
    TopicNode[] children = this.children;
    if (children == NO_CHILDREN) {
      setChildren(new TopicNode[] { topicNode });
    }
    else {
      // Children are held in sorted order so binary search will be quick
      int bs = Arrays.binarySearch(children, topicNode, COMPARATOR);
      // Paths are the sort key, so any child with an equal path is rejected, even if it is a
      // different node.
      if (bs >= 0) {
        throw new IllegalArgumentException(topicNode + " conflicts with existing child " + children[bs]);
      }
      else {
        // This decodes the insertion point. For [a, c, null, null], inserting b gives -2, so i =
        // 1, and the elements must shift. Inserting d gives i = 2, a null slot, which is filled in
        // place.
        int i = -bs - 1;
        if (i < children.length && children[i] == null) {
          // The slot is written under the array's monitor so that readers synchronizing on the
          // same array see it. Re-setting the field then publishes it through the volatile write.
          synchronized (children) {
            children[i] = topicNode;
          }
          setChildren(children);
        } else {
          putChild(topicNode, children, i);
        }
      }
    }
  }

  /**
   * With a trailing null the children shift right in place; otherwise the capacity doubles. For
   * example, 4 children in a length-4 array become a length-8 array.
   */
  private void putChild(final TopicNode topicNode, TopicNode[] children, int i) {
    int n = count(children);
    int capacity = children.length;
    // Having n < capacity guarantees at least one trailing null, so shifting n - i elements by one
    // stays in bounds.
    if (n < capacity) {
      synchronized (children) {
        System.arraycopy(children, i, children, i + 1, n - i);
        children[i] = topicNode;
      }
      setChildren(children);
    } else {
      // This array copy operation needs to be under theTopicsLock
      TopicNode[] result = new TopicNode[capacity << 1];
      System.arraycopy(children, 0, result, 0, i);
      System.arraycopy(children, i, result, i + 1, n - i);
      result[i] = topicNode;
      // The new array is filled completely before it is published, so readers never see it half
      // built.
      setChildren(result);
    }
  }

  @Override
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  public final void detachChild(final TopicNode topicNode) {
    TopicNode[] children = this.children;

    int i = Arrays.binarySearch(children, topicNode, COMPARATOR);
    if (i < 0) {
      throw new IllegalArgumentException(topicNode + " is not a child of " + this);
    }
    else if (children[i] != topicNode) {
      // This rejects a different node that shares the path; only the identical node may be
      // detached.
      throw new IllegalArgumentException(topicNode + " conflicts with existing child " + children[i] + " of " + this);
    }
    else {
      int n = count(children);
      // Removing the last child goes back to the sentinel, so the next putChild takes the
      // single-element path.
      if (n == 1) {
        setChildren(NO_CHILDREN);
      } else if (n == children.length) {
        TopicNode[] result = new TopicNode[n];
        System.arraycopy(children, 0, result, 0, i);
        System.arraycopy(children, i + 1, result, i, n - i - 1);
        setChildren(result);
      } else {
        // Arrays with a trailing null are never returned by children() uncompacted, so shifting
        // them in place is allowed.
        synchronized (children) {
          System.arraycopy(children, i + 1, children, i, n - i - 1);
          // clear out the deleted slot to prevent memory leaks
          children[n - 1] = null;
        }
        setChildren(children);
      }
    }
  }

  @Override
  @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
  public final void replaceChild(final TopicNode oldChild, final TopicNode newChild) {
    // The path must be equal so that newChild can take oldChild's slot without breaking the sort
    // order.
    if (newChild.getParent() != null) {
      throw new IllegalArgumentException(newChild + " already has parent " + newChild.getParent());
    }
    if (!oldChild.getPath().equals(newChild.getPath())) {
      throw new IllegalArgumentException(newChild + " has a different path to " + oldChild);
    }
    TopicNode[] children = this.children;

    int i = Arrays.binarySearch(children, oldChild, COMPARATOR);
    if (i < 0 || children[i] != oldChild) {
      throw new IllegalArgumentException(oldChild + " is not a child of " + this);
    }
    else {
      newChild.setParent(this);
      // move children from old to new
      oldChild.visitDescendants(
          (node, level) -> {
            newChild.putChild(node);
            node.setParent(newChild);
            // Returning false stops the descent, so only direct children move, carrying their own
            // subtrees with them.
            return false;
          });
      synchronized (children) {
        children[i] = newChild;
      }
      setChildren(children);
    }
  }

  @Override
  public final int getNumberOfChildren() {
    // children() compacts the array, so its length equals the number of non-null children.
    return children().length;
  }

  @Override
  public boolean hasDescendant(
      Predicate<? super TopicNode> include,
      Predicate<? super TopicNode> exclude) {
    TopicNode[] children = this.children;
    // Iterating while holding the array's monitor keeps in-place shifts out during the scan.
    synchronized (children) {
      // take advantage of the fact no children will be null after a not null child
      for (TopicNode child : children) {
        // Nulls only ever trail the live entries, so the first null ends the scan.
        if (child == null) {
          return false;
        }
        if (exclude.test(child)) {
          continue;
        }
        if (include.test(child) || child.hasDescendant(include, exclude)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Provides an array that will not have subsequent modifications. A reference to this array may be kept safely though
   * the data within the array could change if the caller changes details of the children.
   *
   * @return the array of children for reading.
   */
  protected final TopicNode[] children() {
    // take the reference so it cannot change, change the reference to prevent a race
    TopicNode[] children = this.children;
    int capacity = children.length;
    // An empty or full array is returned as is. An array with trailing nulls is replaced by an
    // exact-size copy.
    if (capacity == 0 || children[capacity - 1] != null) {
      // Full then no need to create a copy of the array.
      // Synchronize on the array to see the writes made under its lock.
      synchronized (children) {
      }
      return children;
    } else {
      TopicNode[] immutable;
      synchronized (children) {
        // compact the array so it is immutable
        immutable = Arrays.copyOf(children, count(children));
        // The CAS keeps a field value swapped in by a concurrent writer. The copy is returned
        // whether or not the CAS succeeds.
        CHILDREN_UPDATER.compareAndSet(this, children, immutable);
      }
      return immutable;
    }
  }

  @Override
  public final void visitDescendants(
      TreeRoot.TreeVisitor<TopicNode> visitor,
      int level) {
    // Children are one level deeper than this node.
    int childLevel = level + 1;
    for (TopicNode topicNode : children()) {
      visitDescendant(topicNode, visitor, childLevel);
    }
  }

  /**
   * Visit the node and maybe its descendants, using the specified visitor and level.
   *
   * @param node The TopicNode of descendants to visit
   * @param visitor The visitor to use
   * @param level The hop distance of the nodes to visit from this node.
   */
  private static void visitDescendant(
      TopicNode node,
      TreeRoot.TreeVisitor<TopicNode> visitor,
      int level) {
    // Descent into a node's children happens only when the visitor returns true.
    if (visitor.visit(node, level)) {
      node.visitDescendants(visitor, level);
    }
  }

  @Override
  public final void reverseVisitDescendants(TreeRoot.ReverseTreeVisitor<TopicNode> visitor, int level) {
    // This iterates a compacted snapshot from last to first, which is descending path order.
    TopicNode[] children = this.children();
    int childLevel = level + 1;
    // Need to go through the array in reverse
    for (int i = children.length - 1; i >= 0; i--) {
      TopicNode topicNode = children[i];
      reverseVisitDescendant(topicNode, visitor, childLevel);
    }
  }

  /**
   * Reverse visit the node and maybe its descendants, using the specified visitor and level.
   *
   * @param node The TopicNode of descendants to visit
   * @param visitor The visitor to use
   * @param level The hop distance of the nodes to visit from this node.
   */
  private static void reverseVisitDescendant(
      TopicNode node,
      TreeRoot.ReverseTreeVisitor<TopicNode> visitor,
      int level) {
    if (visitor.visit(node, level)) {
      node.reverseVisitDescendants(visitor, level);
    }
    // postOrder runs for every visited node after its descendants, even when visit returned false.
    visitor.postOrder(node, level);
  }

  /**
   * Comparator to use in an array binary search to find out how many elements of the array are not null.
   * <p>
   * It relies on the fact that there are no nulls before the non nulls in the array.
   *
   * @param key the array element to compare
   * @param ignoredKey the searched key
   *
   * @return the comparison result
   */
  private static int afterNonNull(Object key, Object ignoredKey) {
    // This never returns 0, so the search always yields an insertion point at the first null.
    return key == null ? 1 : -1;
  }

  /**
   * For example, [a, b, null, null] gives -3, so the count is 2. A full length-4 array gives -5,
   * so the count is 4.
   */
  private static int count(TopicNode[] results) {
    /*
     * The array holds the non-null children followed by nulls. The comparator
     * treats each non-null element as less than the key and each null as greater,
     * so the search returns -n - 1 where n is the number of non-null elements.
     */
    return -Arrays.binarySearch(results, null, TopicTreeNodeImpl::afterNonNull) - 1;
  }
}
