package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * {@link ChainNode} to take a sub path from source path.
 *
 */
@Immutable
final class SourcePathProcessor extends AbstractChainNode {

    private final int theStart;
    private final int theLength;

    SourcePathProcessor(ChainNode nextNode, SourcePathMapping pathMapping) {
        super(nextNode);
        theStart = pathMapping.getStart();
        theLength = pathMapping.getLength();
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue) {
        // A null suffix means the source path has too few parts for the start index, and nothing
        // is passed on.
        String pathSuffix = extractSubPath(
            evaluationContext.getSource().getPath(),
            theStart,
            theLength);
        if (pathSuffix != null) {
            path.push(pathSuffix);
            evaluationContext.add(next(), viewContext, path, newValue);
            path.pop();
        }
    }

    @Override
    public void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        String pathSuffix = extractSubPath(
            evaluationContext.getSource().getPath(),
            theStart,
            theLength);
        if (pathSuffix != null) {
            path.push(pathSuffix);
            evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
            path.pop();
        }
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue) {
        String pathSuffix = extractSubPath(
            evaluationContext.getSource().getPath(),
            theStart,
            theLength);
        if (pathSuffix != null) {
            path.push(pathSuffix);
            evaluationContext.remove(next(), viewContext, path, oldValue);
            path.pop();
        }
    }

    /**
     * @param path full path.
     * @param start index of first part used.
     * @param length number of parts used.
     * @return extracted path or <code>null</code> if no match.
     */
    static String extractSubPath(String path, int start, int length) {
        // For example, with "a/b/c/d", start 1 and length 2: startIndex is 2, endIndex is 6, and
        // the result is "b/c". A start of 0 begins at index 0.
        int startIndex = findPart(path, 0, start);
        if (startIndex == -1) {
            return null;
        }

        if (length == -1) {
            return path.substring(startIndex);
        }

        int endIndex = findPart(path, startIndex, length);
        // If fewer than length parts remain, the rest of the path is returned. For example, "a/b"
        // with start 1 and length 5 gives "b".
        if (endIndex == -1) {
            return path.substring(startIndex);
        }

        // endIndex points just past a '/', so subtracting 1 drops that separator.
        return path.substring(startIndex, endIndex - 1);
    }

    /**
     * @param path to find parts in.
     * @param startIndex index of path to start search at.
     * @param skipParts number of parts to skip.
     * @return index of part without the next `/` (or <code>-1</code> if not found
     * or end of path reached).
     */
    private static int findPart(String path, int startIndex, int skipParts) {
        // Returns the index just after the skipParts-th '/' found from startIndex. If skipParts is
        // 0, startIndex itself is returned.
        int index = startIndex;
        for (int i = 0; i < skipParts; ++i) {
            index = path.indexOf('/', index);
            if (index == -1) {
                break;
            }
            ++index;
        }
        return index;
    }

    int getStart() {
        return theStart;
    }

    int getLength() {
        return theLength;
    }

    /**
     * The sum is consistent with equals, although different start and length pairs with the same
     * total collide.
     */
    @Override
    int nodeHashCode() {
        return theLength + theStart;
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof SourcePathProcessor)) {
            return false;
        }
        SourcePathProcessor other = (SourcePathProcessor) obj;
        return theStart == other.theStart && theLength == other.theLength;
    }

}
