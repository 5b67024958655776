/*
 * Applies edits to a tree of nodes addressed by '/'-separated paths and returns the new child
 * array of the root. A path transformation walks the path one segment at a time through sorted
 * child arrays. It calls found or missing at the last segment and foundBranch or missingBranch on
 * the way back up, so levels above a change are rebuilt bottom-up. Value nodes are registered in
 * an Index, while value-less branch nodes only hold children. Change is detected by identity, and
 * child arrays may carry null slots at their end.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Path-based transformations of a tree of nodes.
 *
 */
abstract class Transformations<T> {

	/**
	 * Shared empty child array, compared by identity to detect nodes without children.
	 */
	protected static final Node[] EMPTY_NODES = new Node[0];

	/**
	 * When true, removals may keep trailing null slots in the existing array instead of copying
	 * into a smaller one; see arrayRemove and arrayWithoutIntermediateNulls.
	 */
	private final boolean reducedRemovalCompaction;
	/**
	 * These classes declare no fields, so the accessors return the same instance on every call;
	 * RecomputeRegion and RecomputeRegionFromRoot store their arguments and are created per call
	 * instead.
	 */
	private final Compute compute = new Compute();
	private final FindAndCompute findAndCompute = new FindAndCompute();
	private final Put<T> put = new Put<>();
	private final PutIfAbsent<T> putIfAbsent = new PutIfAbsent<>();
	private final PutIfBranchAbsent putIfBranchAbsent = new PutIfBranchAbsent();
	private final Remove remove = new Remove();

	Transformations(boolean reducedRemovalCompaction) {
		this.reducedRemovalCompaction = reducedRemovalCompaction;
	}

   final PathTransformation<T, T, Function<? super T, ? extends T>> compute() {
		return compute;
	}

	final PathTransformation<T, T, BiFunction<String, ? super T, ? extends T>> findAndCompute() {
		return findAndCompute;
	}

   final PathTransformation<T, T, T> put() {
		return put;
	}

   final PathTransformation<T, T, T> putIfAbsent() {
		return putIfAbsent;
	}

   final PathTransformation<T, ValueNode, T> putIfBranchAbsent() {
		return putIfBranchAbsent;
	}

	/**
	 * The returned transformation maps the addressed node with the per-call state, then recomputes
	 * its subtree, skipping paths that excludedPaths accepts and applying mergeIncluded to the
	 * rest.
	 */
	final PathTransformation<T, T, BiFunction<String, ? super T, ? extends T>> recomputeRegion(
			Predicate<String> excludedPaths,
			BiFunction<String, ? super T, ? extends T> mergeIncluded) {
		return new RecomputeRegion(excludedPaths, mergeIncluded);
	}

	final PathTransformation<T, T, Predicate<T>> remove() {
		return remove;
	}

	/**
	 * Recomputes every root child subtree with the same exclusion and merge rules, without a
	 * target path.
	 */
	final Transformation recomputeRegionFromRoot(Predicate<String> excludedPaths,
			BiFunction<String, ? super T, ? extends T> mergeIncluded) {
		return new RecomputeRegionFromRoot(excludedPaths, mergeIncluded);
	}

	void requireParentLinks() {
		throw new UnsupportedOperationException("Operation requires parent links");
	}

	/**
	 * Creates the value node and registers it in the index; this implementation ignores
	 * nearestParent. Whenever a value node is rebuilt with new children or a new value, it is
	 * registered again through here.
	 */
	protected ValueNode createNode(Index index, String path, ValueNode nearestParent, Node[] children, Object value) {
		ValueNode result = AbstractHierarchyViewImpl.createValueNode(path, children, value);
		index.put(result);
		return result;
	}

	/**
	 * Unregisters the node and returns the children it should keep; the caller decides whether
	 * they survive under a value-less node or the slot is dropped.
	 */
	protected Node[] removeNode(Index index, ValueNode node, Node[] newChildren) {
		index.remove(node);
		return newChildren;
	}

	/**
	 * Subclasses decide whether an array must be copied before it is written; arraySet writes
	 * through whatever this returns.
	 */
	protected abstract Node[] arrayCloneIfNecessary(Node[] a);

	protected abstract Node[] arrayReplaceValueNode(Index index, T value, Node[] cs, int i, ValueNode nearestParent, ValueNode oldNode);

	/**
	 * The caller must use the returned array, which may be a copy of a.
	 */
	private Node[] arraySet(Node[] a, int i, Node n) {
		Node[] r = arrayCloneIfNecessary(a);
		r[i] = n;
		return r;
	}

	/**
	 * Inserts n at sorted position i, writing into a in place when a trailing null slot is free.
	 * For example, [A,B,null] with C at i 2 just fills the null slot.
	 */
	private static Node[] arrayInsert(Node[] a, int i, Node n) {
		int capacity = a.length;
		if (capacity == 0) return new Node[] { n };
		if (i < capacity && a[i] == null) {
			// Previously removed
			a[i] = n;
			return a;
		}
		return arrayInsertSlowPath(a, i, n, capacity);
	}

	/**
	 * Reached when slot i is occupied or i equals capacity. If the last slot is null, the run from
	 * i up to the first null is shifted right by one: [A,C,null,null] with B at i 1 moves one
	 * element and gives [A,B,C,null]. Otherwise the array is full, so a copy of double capacity is
	 * made with its new tail left null.
	 */
	private static Node[] arrayInsertSlowPath(Node[] a, int i, Node n, int capacity) {
		if (a[capacity - 1] == null) {
			// There is enough space with previously removed nodes
			// Shift right
			System.arraycopy(a, i, a, i + 1, AbstractHierarchyViewImpl.firstNull(a, i + 1, capacity - 1) - i);
			a[i] = n;
			return a;
		}
		// Require more space
		Node[] r = new Node[capacity << 1];
		System.arraycopy(a, 0, r, 0, i);
		System.arraycopy(a, i, r, i + 1, capacity - i);
		r[i] = n;
		return r;
	}

	/**
	 * c is the first null after i, which counts the occupied slots while nulls only trail; c of 1
	 * means i is the only child. With compaction reduced and over half the slots occupied, the
	 * tail shifts left in place: 6 occupied of 8 keeps the array, while 3 of 8 yields a new array
	 * of 2.
	 */
	private Node[] arrayRemove(Node[] a, int i) {
		// Note this is at least 1 because a[i] is not null
		int c = AbstractHierarchyViewImpl.firstNull(a, i + 1, a.length);
		if (c == 1) return EMPTY_NODES;
		if (reducedRemovalCompaction && c > (a.length >> 1)) {
			moveNullToEnd(a, i);
			return a;
		}
		return arrayWithoutNull(a, i, c);
	}

	/**
	 * Shifts every later slot, trailing nulls included, left by one and clears the last slot.
	 */
	private static void moveNullToEnd(Node[] a, int i) {
		System.arraycopy(a, i + 1, a, i, a.length - i - 1);
		a[a.length - 1] = null;
	}

	/**
	 * Allocates exactly firstNull - 1 slots and copies the children before i and the occupied ones
	 * after it, so trailing nulls are dropped.
	 */
	private static Node[] arrayWithoutNull(Node[] a, int i, int firstNull) {
		Node[] r = new Node[firstNull - 1];
		System.arraycopy(a, 0, r, 0, i);
		System.arraycopy(a, i + 1, r, i, r.length - i);
		return r;
	}

	/**
	 * Compacts an array whose nulls may sit anywhere, given their total count. With compaction
	 * reduced and fewer than half the slots null, the remaining children are packed to the front
	 * in place; otherwise an exact-size array is built. For example, 2 nulls in 8 slots stays in
	 * place, while 5 nulls gives a new array of 3.
	 */
	private Node[] arrayWithoutIntermediateNulls(Node[] a, int nulls) {
		if (nulls == 0) return a;
		if (nulls == a.length) return EMPTY_NODES;
		if (reducedRemovalCompaction && nulls < (a.length >> 1)) {
			int moved = moveNullsToEnd(a);
			assert moved == nulls : moved + " != " + nulls;
			return a;
		}
		return arrayWithoutNulls(a, nulls);
	}

	/**
	 * Packs non-null entries to the front in order and returns how many nulls now trail.
	 */
	private static int moveNullsToEnd(Node[] a) {
		int i = 0;
		for (Node n : a) {
			if (n != null) {
				a[i++] = n;
			}
		}
		Arrays.fill(a, i, a.length, null);
		return a.length - i;
	}

	/**
	 * The loop stops once r is full, so nulls after the last child are never read.
	 */
	private static Node[] arrayWithoutNulls(Node[] a, int nulls) {
		Node[] r = new Node[a.length - nulls];
		for (int i = 0, j = 0; j < r.length; j++) {
			while (a[i] == null) i++;
			r[j] = a[i++];
		}
		return r;
	}

	/**
	 * Used inside loops so the input array is copied at most once, on the first write, and later
	 * writes reuse that copy.
	 */
	private Node[] arrayCloneIfSame(Node[] a, Node[] other) {
		return a == other ? arrayCloneIfNecessary(a) : a;
	}

	/**
	 * Rebuilds each child not accepted by excludedPaths bottom-up, grandchildren first, then the
	 * child through recomputeChild. Children that become insignificant are nulled and counted.
	 * Reaching a null slot ends the scan and counts all remaining slots too, so the final
	 * compaction sees every null. Excluded children are kept untouched along with their subtrees.
	 */
	private Node[] recomputeRegion(Index index, Predicate<String> excludedPaths, Node[] children,
			BiFunction<String, ? super T, ? extends T> mergeIncluded) {
		Node[] r = children;
		int removed = 0;
		for (int i = 0; i < children.length; i++) {
			Node c = children[i];
			if (c == null) {
				removed += children.length - i;
				break;
			}
			if (!excludedPaths.test(c.path())) {
				Node[] newGrandChildren = recomputeRegion(index, excludedPaths, c.children(), mergeIncluded);
				Node newChild = recomputeChild(index, c, newGrandChildren, mergeIncluded);
				if (newChild == null) {
					r = arrayCloneIfSame(r, children);
					r[i] = null;
					removed++;
				} else if (newChild != c) {
					r = arrayCloneIfSame(r, children);
					r[i] = newChild;
				}
			}
		}
		return arrayWithoutIntermediateNulls(r, removed);
	}

	/**
	 * A value-less node is dropped once it has no children, kept when its children are identical,
	 * and otherwise rebuilt around the new children.
	 */
	private Node recomputeChild(Index index, Node c, Node[] newGrandChildren,
			BiFunction<String, ? super T, ? extends T> mergeIncluded) {
		Node[] oldGrandChildren = c.children();
		if (c instanceof ValueNode) {
			return recomputeChild(index, (ValueNode) c, oldGrandChildren, newGrandChildren, mergeIncluded);
		}
		if (newGrandChildren == EMPTY_NODES) return null;
		if (newGrandChildren == oldGrandChildren) return c;
		return AbstractHierarchyViewImpl.createNodeWithNoValue(c.path(), newGrandChildren);
	}

	/**
	 * Applies mergeIncluded to the node's path and value. The same value and the same children
	 * return the node itself. A null result unregisters it and keeps its children under a
	 * value-less node, or drops it when none remain. Any other result creates and registers a new
	 * value node.
	 */
	private Node recomputeChild(Index index, ValueNode c, Node[] oldGrandChildren, Node[] newGrandChildren,
			BiFunction<String, ? super T, ? extends T> mergeIncluded) {
		T oldValue = value(c);
		T newValue = mergeIncluded.apply(c.path(), oldValue);
		if (newValue == oldValue && newGrandChildren == oldGrandChildren) return c;
		if (newValue == null) {
			Node[] grandChildren = removeNode(index, c, newGrandChildren);
			if (grandChildren == EMPTY_NODES) {
				// The node is no longer significant
				return null;
			}
			return AbstractHierarchyViewImpl.createNodeWithNoValue(c.path(), grandChildren);
		}
		return createNode(index, c.path(), c.nearestParent(), newGrandChildren, newValue);
	}

	/**
	 * Unchecked cast of the stored value to the tree's value type.
	 */
	private static <T> T value(ValueNode valueNode) {
		return (T) valueNode.value();
	}

	/**
	 * Whole-tree form of recomputeRegion: it takes no path and returns the new root child array.
	 */
	@NotThreadSafe
	private final class RecomputeRegionFromRoot implements Transformation {

		private final Predicate<String> excludedPaths;
		private final BiFunction<String, ? super T, ? extends T> mergeIncluded;

		RecomputeRegionFromRoot(Predicate<String> excludedPaths,
				BiFunction<String, ? super T, ? extends T> mergeIncluded) {
			this.excludedPaths = excludedPaths;
			this.mergeIncluded = mergeIncluded;
		}

		@Override
		public Node[] apply(Root root, Index index) {
			return recomputeRegion(index, excludedPaths, root.children(), mergeIncluded);
		}
	}

	/**
	 * Drives the path walk shared by the path transformations. Subclasses supply the four hooks
	 * that decide what happens at the target and on each level back up. result receives whatever a
	 * hook chooses to report, and some outcomes never call it.
	 */
	@NotThreadSafe
	private abstract class AbstractPathTransformation<R, S> implements PathTransformation<T, R, S> {

		@Override
		public final Node[] apply(Root root, T defaultValue, Index index, String path, Consumer<R> result, S state) {
			// The walk starts at the first character of path with no value-holding ancestor, so
			// defaultValue stands in for an inherited value.
			return transformNodes(index, path, result, state, root.children(), 0, defaultValue, null);
		}

		abstract Node[] found(Index index, Consumer<R> result, S state, Node[] cs, int i,
				T defaultValue, ValueNode nearestParent);

		abstract Node[] missing(Index index, Consumer<R> result, S state, Node[] cs, int i,
				String path, T defaultValue, ValueNode nearestParent);

		/**
		 * when a child node matches an intermediate path segment
		 *
		 * @param i
		 *            index of child
		 * @param newGrandChildren
		 *            transformed children of child
		 */
		abstract Node[] foundBranch(Index index, Consumer<R> result, Node[] cs, int i, Node[] newGrandChildren,
				ValueNode nearestParent);

		/**
		 * when no child node exists
		 *
		 * @param i
		 *            index where a child would occur lexicographically
		 * @param separator
		 *            is the next occurrence of {@code '/'} from the {@code childPathStart}
		 * @param grandChildren
		 *            transformed children of a (clone of) child node which does not exist
		 */
		abstract Node[] missingBranch(Index index, Node[] cs, int i, String path, int separator, Node[] grandChildren);

		/**
		 * Handles one segment per call, starting at childPathStart. findChild returns a matching
		 * index, or the bitwise complement of the insertion point. For a/b/c, the first call looks
		 * up the segment ending at the first slash among the root children, then recurses with
		 * childPathStart 2, until no slash remains and found or missing runs.
		 */
		private Node[] transformNodes(Index index, String path, Consumer<R> result, S state, Node[] children,
				int childPathStart, T defaultValue, ValueNode nearestParent) {
			int separator = path.indexOf('/', childPathStart);
			if (separator == -1) {
				int i = AbstractHierarchyViewImpl.findChild(children, path, childPathStart, path.length());
				if (i >= 0) return found(index, result, state, children, i, defaultValue, nearestParent);
				return missing(index, result, state, children, ~i, path, defaultValue, nearestParent);
			}
			int i = AbstractHierarchyViewImpl.findChild(children, path, childPathStart, separator);
			if (i >= 0) {
				Node c = children[i];
				Node[] cChildren = c.children();
				// nearestParent becomes the deepest ancestor holding a value, which the mapping
				// transformations use as the inherited value.
				Node[] newGrandChildren = transformNodes(index, path, result, state, cChildren, separator + 1, defaultValue, c instanceof ValueNode ? (ValueNode) c : nearestParent);
				return foundBranch(index, result, children, i, newGrandChildren, nearestParent);
			}

			// A missing intermediate segment is handled by transforming an empty child list;
			// missingBranch then decides whether the resulting subtree is inserted.
			Node[] grandChildren = transformNodes(index, path, result, state, EMPTY_NODES, separator + 1, defaultValue, nearestParent);
			return missingBranch(index, children, ~i, path, separator, grandChildren);
		}

		/**
		 * Used once a node has lost its value: with no children left the slot is removed,
		 * otherwise a value-less node keeps the children at the same position.
		 */
		protected final Node[] removeNode(Node[] cs, int i, Node c, Node[] newChildren) {
			if (newChildren == EMPTY_NODES)
				return arrayRemove(cs, i);
			else
				return arraySet(cs, i, AbstractHierarchyViewImpl.createNodeWithNoValue(c.path(), newChildren));
		}

		protected final Node[] removeNode(Index index, Node[] cs, int i, ValueNode c, Node[] newChildren) {
			return removeNode(cs, i, c, Transformations.this.removeNode(index, c, newChildren));
		}
	}

	private abstract class AbstractPut<R, S> extends AbstractPathTransformation<R, S> {

		/**
		 * Identical grandchildren mean nothing below changed, so the same array is returned. A
		 * value node is recreated with its existing value and new children, and a value-less node
		 * is removed once it is empty.
		 */
		@Override
		Node[] foundBranch(Index index, Consumer<R> result, Node[] cs, int i, Node[] newGrandChildren,
				ValueNode nearestParent) {
			Node c = cs[i];
			if (newGrandChildren == c.children()) return cs;
			if (c instanceof ValueNode) {
				return arraySet(cs, i, createNode(index, c.path(), nearestParent, newGrandChildren, value((ValueNode) c)));
			}
			if (newGrandChildren == EMPTY_NODES) {
				return arrayRemove(cs, i);
			}
			return arraySet(cs, i, AbstractHierarchyViewImpl.createNodeWithNoValue(c.path(), newGrandChildren));
		}

		/**
		 * Inserts a value-less node named by the path prefix up to the separator, but only when
		 * something was created below it.
		 */
		@Override
		final Node[] missingBranch(Index index, Node[] cs, int i, String path, int separator, Node[] grandChildren) {
			if (grandChildren == EMPTY_NODES) return cs;
			return arrayInsert(cs, i, AbstractHierarchyViewImpl.createNodeWithNoValue(path.substring(0, separator), grandChildren));
		}

		final Node[] arrayInsertNewValueNode(Node[] cs, int i, Index index, String path, ValueNode nearestParent, T v) {
			return arrayInsert(cs, i, createNode(index, path, nearestParent, EMPTY_NODES, v));
		}

		/**
		 * Gives an existing node the new value while keeping its children.
		 */
		final Node[] arrayReplaceNode(Index index, T newValue, Node[] cs, int i, ValueNode nearestParent, Node oldNode) {
			return arraySet(cs, i, createNode(index, oldNode.path(), nearestParent, oldNode.children(), newValue));
		}
	}

	/**
	 * Maps the current value, where null means absent, and reports the computed value. A null
	 * mapping removes the value.
	 */
	private final class Compute extends AbstractPut<T, Function<? super T, ? extends T>> {

		@Override
		Node[] missing(Index index, Consumer<T> result, Function<? super T, ? extends T> mappingFunction, Node[] cs, int i,
				String path, T defaultValue, ValueNode nearestParent) {
			// The mapping sees null for a path with no node; a null result leaves the tree
			// untouched and reports nothing.
			T value = mappingFunction.apply(null);
			if (value == null) return cs;
			result.accept(value);
			return arrayInsertNewValueNode(cs, i, index, path, nearestParent, value);
		}

		@Override
		Node[] found(Index index, Consumer<T> result, Function<? super T, ? extends T> mappingFunction, Node[] cs, int i,
				T defaultValue, ValueNode nearestParent) {
			Node c = cs[i];
			if (c instanceof ValueNode) {
				ValueNode valueNode = (ValueNode) c;
				T cValue = value(valueNode);
				T value = mappingFunction.apply(cValue);
				// The new value is reported even when it is null or identical to the old one.
				result.accept(value);
				if (value == cValue) return cs;
				if (value == null) {
					return removeNode(index, cs, i, valueNode, c.children());
				}
				return arrayReplaceValueNode(index, value, cs, i, nearestParent, valueNode);
			}
			// A value-less node counts as absent: the mapping gets null, and a non-null result
			// gives it a value while keeping its children.
			T value = mappingFunction.apply(null);
			result.accept(value);
			if (value == null) return cs;
			return arrayReplaceNode(index, value, cs, i, nearestParent, c);
		}
	}

	/**
	 * Sets the value at the path unconditionally; result receives the previous value only when a
	 * value node is replaced.
	 */
	private class Put<R> extends AbstractPut<R, T> {

		@Override
		final Node[] missing(Index index, Consumer<R> result,
				T value, Node[] cs, int i, String path, T defaultValue, ValueNode nearestParent) {
			// No previous value exists, so result is not called.
			return arrayInsertNewValueNode(cs, i, index, path, nearestParent, value);
		}

		@Override
		Node[] found(Index index, Consumer<R> result, T value, Node[] cs, int i, T defaultValue, ValueNode nearestParent) {
			Node c = cs[i];
			if (c instanceof ValueNode) {
				ValueNode node = (ValueNode) c;
				result.accept(value(node));
				return arrayReplaceValueNode(index, value, cs, i, nearestParent, node);
			}
			// A value-less node gains the value without anything being reported.
			return arrayReplaceNode(index, value, cs, i, nearestParent, c);
		}
	}

	/**
	 * Keeps and reports an existing value; only a missing node or a value-less node receives the
	 * new value.
	 */
	private class PutIfAbsent<R> extends Put<R> {

		@Override
		Node[] found(Index index, Consumer<R> result, T value, Node[] cs, int i, T defaultValue, ValueNode nearestParent) {
			Node c = cs[i];
			if (c instanceof ValueNode) {
				result.accept(value((ValueNode) c));
				return cs;
			}
			return arrayReplaceNode(index, value, cs, i, nearestParent, c);
		}
	}

	/**
	 * Reports the value node that already covers the path: the node itself, a value node on the
	 * way down, or the first value node under a value-less node. When the path is missing, the
	 * value is inserted as in Put and nothing is reported.
	 */
	private final class PutIfBranchAbsent extends PutIfAbsent<ValueNode> {

		@Override
		Node[] found(Index index, Consumer<ValueNode> result, T value, Node[] cs, int i, T defaultValue, ValueNode nearestParent) {
			Node c = cs[i];
			Node[] cChildren = c.children();
			// Follows first children through value-less nodes until a value node is reached, so
			// the reported node is the leftmost value node under c.
			if (!(c instanceof ValueNode) && cChildren.length > 0) {
				Node first = cChildren[0];
				while (!(first instanceof ValueNode)) {
					Node[] firstChildren = first.children();
					first = firstChildren[0];
				}
				result.accept((ValueNode) first);
				return cs;
			}
			result.accept((ValueNode) c);
			return cs;
		}

		@Override
		Node[] foundBranch(Index index, Consumer<ValueNode> result, Node[] cs, int i, Node[] newGrandChildren,
				ValueNode nearestParent) {
			// A value node on the way down already covers the rest of the path, so it is reported
			// and this level is returned unchanged.
			Node c = cs[i];
			if (c instanceof ValueNode) {
				result.accept((ValueNode) c);
				return cs;
			}
			return super.foundBranch(index, result, cs, i, newGrandChildren, nearestParent);
		}
	}

	/**
	 * Mapping functions receive an inherited path and value. These are the node's own when it
	 * holds a value, else those of the nearest ancestor value node, else the empty path with the
	 * default value.
	 */
	private abstract class AbstractMappingPut extends AbstractPut<T, BiFunction<String, ? super T, ? extends T>> {

		final Node[] mappedMissing(Index index, Consumer<T> result, BiFunction<String, ? super T, ? extends T> mappingFunction, Node[] cs, int i, String path,
				T defaultValue, ValueNode nearestParent, BiPredicate<? super T, ? super T> acceptResult) {
			String inheritedPath;
			T inheritedValue;
			if (nearestParent != null) {
				inheritedPath = nearestParent.path();
				inheritedValue = value(nearestParent);
			} else {
				inheritedPath = "";
				inheritedValue = defaultValue;
			}
			T value = mappingFunction.apply(inheritedPath, inheritedValue);
			// acceptResult decides whether to insert. Both subclasses reject null, and region
			// recompute also rejects a value identical to the inherited one.
			if (!acceptResult.test(inheritedValue, value)) return cs;
			result.accept(value);
			return arrayInsertNewValueNode(cs, i, index, path, nearestParent, value);
		}

		final Node[] mappedFound(Index index, Consumer<T> result, BiFunction<String, ? super T, ? extends T> mappingFunction, Node[] cs, int i, T defaultValue,
				ValueNode nearestParent, Function<Node[], Node[]> calculateChildren) {
			Node c = cs[i];
			T cValue;
			String inheritedPath;
			T inheritedValue;
			if (c instanceof ValueNode) {
				cValue = value((ValueNode) c);
				inheritedPath = c.path();
				inheritedValue = cValue;
			} else {
				cValue = null;
				if (nearestParent != null) {
					inheritedPath = nearestParent.path();
					inheritedValue = value(nearestParent);
				} else {
					inheritedPath = "";
					inheritedValue = defaultValue;
				}
			}
			// calculateChildren lets region recompute rebuild the subtree; FindAndCompute passes
			// the children through unchanged.
			T value = mappingFunction.apply(inheritedPath, inheritedValue);
			Node[] cChildren = c.children();
			Node[] newChildren = calculateChildren.apply(cChildren);
			result.accept(value);
			// Nothing changed only when both the value and the child array are identical by
			// reference. For a value-less node cValue is null, so a null result with unchanged
			// children also returns cs.
			if (value == cValue) {
				if (cChildren == newChildren) return cs;
			}
			// A null result removes the value; a value node is also unregistered. Either way, the
			// slot is dropped or turned into a value-less node, depending on whether children
			// remain.
			if (value == null) {
				if (cValue != null) {
					return removeNode(index, cs, i, (ValueNode) c, newChildren);
				} else {
					return removeNode(cs, i, c, newChildren);
				}
			}
			// Any other result, including the old value with new children, replaces the slot with
			// a newly registered value node.
			return arraySet(cs, i, createNode(index, c.path(), nearestParent, newChildren, value));
		}
	}

	/**
	 * Maps the inherited value at the path; a missing node is created only for a non-null result.
	 */
	private final class FindAndCompute extends AbstractMappingPut {

		@Override
		Node[] missing(Index index, Consumer<T> result, BiFunction<String, ? super T, ? extends T> mappingFunction, Node[] cs, int i, String path,
				T defaultValue, ValueNode nearestParent) {
			return mappedMissing(index, result, mappingFunction, cs, i, path, defaultValue, nearestParent, (o, n) -> n != null);
		}

		@Override
		Node[] found(Index index, Consumer<T> result, BiFunction<String, ? super T, ? extends T> mappingFunction, Node[] cs, int i, T defaultValue,
				ValueNode nearestParent) {
			return mappedFound(index, result, mappingFunction, cs, i, defaultValue, nearestParent, Function.identity());
		}
	}

	/**
	 * Removes the value at the path when the filter accepts it and reports the removed value;
	 * missing paths and value-less nodes are left alone.
	 */
	private final class Remove extends AbstractPathTransformation<T, Predicate<T>> {

		@Override
		Node[] found(Index index, Consumer<T> result, Predicate<T> filter, Node[] cs, int i, T defaultValue,
				ValueNode nearestParent) {
			Node c = cs[i];
			if (c instanceof ValueNode) {
				T cValue = value((ValueNode) c);
				if (!filter.test(cValue)) return cs;
				result.accept(cValue);
				return removeNode(index, cs, i, (ValueNode) c, c.children());
			}
			return cs;
		}

		@Override
		Node[] missing(Index index, Consumer<T> result, Predicate<T> state, Node[] cs, int i, String path,
				T defaultValue, ValueNode nearestParent) {
			return cs;
		}

		/**
		 * Rebuilds ancestors after a removal below: a value node is recreated with its remaining
		 * children, and a value-less node is dropped once it has none.
		 */
		@Override
		Node[] foundBranch(Index index, Consumer<T> result, Node[] cs, int i, Node[] newGrandChildren, ValueNode nearestParent) {
			Node c = cs[i];
			if (newGrandChildren == c.children()) return cs;
			if (c instanceof ValueNode) {
				return arraySet(cs, i, createNode(index, c.path(), nearestParent, newGrandChildren, value((ValueNode) c)));
			}
			return removeNode(cs, i, c, newGrandChildren);
		}

		@Override
		Node[] missingBranch(Index index, Node[] cs, int i, String path, int separator, Node[] grandChildren) {
			return cs;
		}

	}

	/**
	 * Maps the addressed node like FindAndCompute, then recomputes its whole subtree with
	 * excludedPaths and mergeIncluded.
	 */
	private final class RecomputeRegion extends AbstractMappingPut {

		private final Predicate<String> excludedPaths;

		private final BiFunction<String, ? super T, ? extends T> mergeIncluded;

		RecomputeRegion(Predicate<String> excludedPaths, BiFunction<String, ? super T, ? extends T> mergeIncluded) {
			this.excludedPaths = excludedPaths;
			this.mergeIncluded = mergeIncluded;
		}

		@Override
		Node[] found(Index index, Consumer<T> result, BiFunction<String, ? super T, ? extends T> pathAndValue, Node[] cs, int i, T value,
				ValueNode nearestParent) {
			// Here the parameter named value carries the default value passed in from apply.
			return mappedFound(index, result, pathAndValue, cs, i, value, nearestParent,
					ccs -> recomputeRegion(index, excludedPaths, ccs, mergeIncluded));
		}

		@Override
		Node[] missing(Index index, Consumer<T> result, BiFunction<String, ? super T, ? extends T> pathAndValue, Node[] cs, int i, String path,
				T value, ValueNode nearestParent) {
			// A missing node is created only when the mapped value is non-null and differs by
			// identity from the inherited value, so no node is added that just repeats what it
			// inherits.
			return mappedMissing(index, result, pathAndValue, cs, i, path, value, nearestParent, (o, n) -> n != null && n != o);
		}
	}
}
